-- Binds: 1 SYS.ANYDATASET, 2 whether text elements may be decoded (1) or not (0), 3 (out) the
-- element type code, 4 (out) the elements as a JSON array, null when they are not decoded.
-- JSON form: numbers as numbers, text as strings, RAW as an array of hex chunks of at most 2000
-- bytes, BINARY_FLOAT and BINARY_DOUBLE as the hex of their big-endian bits.
declare
    dataset sys.anydataset := ?;
    text_allowed pls_integer := ?;
    element_type sys.anytype;
    code pls_integer;
    status pls_integer;
    items json_array_t := json_array_t();
    chunks json_array_t;
    number_item number;
    text_item varchar2(32767);
    national_item nvarchar2(16383);
    raw_item raw(32767);
    float_item binary_float;
    double_item binary_double;
    document clob;
begin
    code := dataset.GetType(element_type);
    if code in (2, 95, 100, 101) or (code in (9, 287) and text_allowed = 1) then
        for position in 1 .. dataset.GetCount() loop
            status := dataset.GetInstance();
            if code = 2 then
                status := dataset.GetNumber(number_item);
                if number_item is null then items.append_null; else items.append(number_item); end if;
            elsif code = 9 then
                status := dataset.GetVarchar2(text_item);
                if text_item is null then items.append_null; else items.append(text_item); end if;
            elsif code = 287 then
                status := dataset.GetNVarchar2(national_item);
                if national_item is null then items.append_null;
                else items.append(to_char(national_item)); end if;
            elsif code = 95 then
                status := dataset.GetRaw(raw_item);
                if raw_item is null then
                    items.append_null;
                else
                    chunks := json_array_t();
                    for chunk in 0 .. ceil(utl_raw.length(raw_item) / 2000) - 1 loop
                        chunks.append(lower(rawtohex(utl_raw.substr(raw_item, chunk * 2000 + 1,
                            least(2000, utl_raw.length(raw_item) - chunk * 2000)))));
                    end loop;
                    items.append(chunks);
                end if;
            elsif code = 100 then
                status := dataset.GetBFloat(float_item);
                if float_item is null then items.append_null;
                else items.append(lower(rawtohex(utl_raw.cast_from_binary_float(float_item)))); end if;
            else
                status := dataset.GetBDouble(double_item);
                if double_item is null then items.append_null;
                else items.append(lower(rawtohex(utl_raw.cast_from_binary_double(double_item)))); end if;
            end if;
        end loop;
        document := items.to_clob();
    end if;
    ? := code;
    ? := document;
end;
