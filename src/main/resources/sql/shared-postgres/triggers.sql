-- User triggers, in the caller's order and then by name. Internal triggers (those enforcing
-- foreign keys) and the copies a partition receives from a trigger on its parent are left out:
-- the parent's trigger stands for them.
select tg.tgname as trigger_name,
    tg.tgenabled::text as firing_mode,
    tg.tgconstraint <> 0 as constraint_trigger,
    tdp_trigger_scope_fields
from pg_trigger tg
/* trigger relation joins */
where not tg.tgisinternal and tg.tgparentid = 0 and (tdp_trigger_scope)
order by tdp_trigger_order, tg.tgname
