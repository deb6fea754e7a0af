-- Stand-in DDL of the host's sys tables that the project's SQL reads, only the columns it names.
create table t_org_org (fid bigint primary key, fnumber varchar(100));
