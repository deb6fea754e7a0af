-- Stand-in DDL of the host's hr tables that the project's SQL reads, only the columns it names.
create table t_hrpi_empposorgrel (fid bigint primary key, fadminorgid bigint, fdepempid bigint, femployeeid bigint, fiscurrentversion char(1), fisprimary char(1));
create table t_haos_adminorg (fid bigint primary key, fnumber varchar(100), fname varchar(200));
create table t_hrpi_ermanfile (fid bigint primary key, fname varchar(200), forgid bigint, fempposrelid bigint, fbusinessstatus char(1), finitstatus char(1), fiscurrentversion char(1));
create table t_hrpi_depemp (fid bigint primary key, fadminorgid bigint, fpositionid bigint);
create table t_hrpi_employee (fid bigint primary key, fempnumber varchar(100));
create table t_hbpm_position (fid bigint primary key, fnumber varchar(100), fname varchar(200));
