-- Binds: 1 the elements as a JSON array (CLOB), 2 the element type code, 3 (out) the
-- SYS.ANYDATASET. The caller fills the first slot with the Set method suffix and the second with
-- the expression that rebuilds element i of items; raw_item joins a RAW element's hex chunks.
declare
    items json_array_t := json_array_t.parse(?);
    code pls_integer := ?;
    element_type sys.anytype;
    dataset sys.anydataset;

    function raw_item(item json_element_t) return raw is
        chunks json_array_t;
        joined raw(32767);
    begin
        if item is null or item.is_null then
            return null;
        end if;
        chunks := treat(item as json_array_t);
        for chunk in 0 .. chunks.get_size() - 1 loop
            if joined is null then
                joined := hextoraw(chunks.get_string(chunk));
            else
                joined := utl_raw.concat(joined, hextoraw(chunks.get_string(chunk)));
            end if;
        end loop;
        return joined;
    end;
begin
    sys.anydataset.BeginCreate(code, element_type, dataset);
    for i in 0 .. items.get_size() - 1 loop
        dataset.AddInstance;
        dataset.Set%s(%s);
    end loop;
    dataset.EndCreate;
    ? := dataset;
end;
