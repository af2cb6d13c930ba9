-- Tables of the module's entities, in their plainest form: only what a job reads or writes.
-- Entity x is table t_x; field f is column ff; a reference r is column frid, declared as a foreign key to its
-- target; flags are '1'/'0'. Entry tables carry the owner's fid and their own fentryid; multi-basedata tables
-- carry the owner's fid, their own fpkid and fbasedataid. A table comment names the owner of an entry.

CREATE TABLE t_epbs_datasource (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200), fserveraddress VARCHAR(200),
    fport VARCHAR(20), fusername VARCHAR(200), fpassword VARCHAR(500), faccountid VARCHAR(100));
CREATE TABLE t_epm_model (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200), fshownumber VARCHAR(100),
    freporttype VARCHAR(20), fdatasourceid BIGINT REFERENCES t_epbs_datasource(fid),
    fcreatorid BIGINT REFERENCES t_bos_user(fid));
CREATE TABLE t_epm_dimension (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200), fshortnumber VARCHAR(20),
    fmembermodel VARCHAR(100), fdseq INT, fmodelid BIGINT REFERENCES t_epm_model(fid));
CREATE TABLE t_eb_viewgroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
    fparentid BIGINT REFERENCES t_eb_viewgroup(fid));
CREATE TABLE t_eb_dimensionview (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
    fmodelid BIGINT REFERENCES t_epm_model(fid), fdimensionid BIGINT REFERENCES t_epm_dimension(fid),
    fviewgroupid BIGINT REFERENCES t_eb_viewgroup(fid), fparentid BIGINT REFERENCES t_eb_dimensionview(fid),
    fbaseviewid BIGINT REFERENCES t_eb_dimensionview(fid), fsource CHAR(1));
CREATE TABLE t_eb_viewmember (fid BIGINT PRIMARY KEY, fmodelid BIGINT REFERENCES t_epm_model(fid),
    fdimensionid BIGINT REFERENCES t_epm_dimension(fid), fviewid BIGINT REFERENCES t_eb_dimensionview(fid), fmemberid BIGINT,
    fparentid BIGINT REFERENCES t_eb_viewmember(fid), fnumber VARCHAR(100), fname VARCHAR(200), fshownumber VARCHAR(100),
    flongnumber VARCHAR(1000), fisleaf CHAR(1), fdseq INT, fmembersource VARCHAR(10), frefviewid BIGINT);
CREATE TABLE t_eb_businessmodel (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
    fmodelid BIGINT REFERENCES t_epm_model(fid));
CREATE TABLE t_eb_businessmodel_entry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT,
    fdimensionid BIGINT REFERENCES t_epm_dimension(fid), fviewid BIGINT REFERENCES t_eb_dimensionview(fid),
    fviewgroupid BIGINT REFERENCES t_eb_viewgroup(fid));
COMMENT ON TABLE t_eb_businessmodel_entry IS 'entry:eb_businessmodel.entryentity';
CREATE TABLE t_eb_dataset (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
    fmodelid BIGINT REFERENCES t_epm_model(fid), fbusinessmodelid BIGINT REFERENCES t_eb_businessmodel(fid));
CREATE TABLE t_eb_dataset_entry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT,
    fdimensionid BIGINT REFERENCES t_epm_dimension(fid));
COMMENT ON TABLE t_eb_dataset_entry IS 'entry:eb_dataset.entryentity';
-- Members of every dimension; a dimension's membermodel names this entity.
CREATE TABLE t_epm_membertree (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200), fshownumber VARCHAR(100),
    fparentid BIGINT REFERENCES t_epm_membertree(fid), flongnumber VARCHAR(1000), flevel INT, fisleaf CHAR(1), fdseq INT,
    fmodelid BIGINT REFERENCES t_epm_model(fid), fdimensionid BIGINT REFERENCES t_epm_dimension(fid), fdatasetid BIGINT REFERENCES t_eb_dataset(fid),
    fdatatype VARCHAR(10), fdecimalnum INT, faggoprt VARCHAR(10), fstoragetype VARCHAR(10), fisagg CHAR(1),
    fmembersource VARCHAR(10), fdisable CHAR(1), fdesc_ext VARCHAR(200));
CREATE TABLE t_epm_memberproperty (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
    fmodelid BIGINT REFERENCES t_epm_model(fid), fdimensionid BIGINT REFERENCES t_epm_dimension(fid));
CREATE TABLE t_epm_propertyvalue (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
    fpropertyid BIGINT REFERENCES t_epm_memberproperty(fid));
CREATE TABLE t_epm_memberpropvalue (fid BIGINT PRIMARY KEY, fmodelid BIGINT REFERENCES t_epm_model(fid),
    fmembernumber VARCHAR(100), fpropertyvalueid BIGINT REFERENCES t_epm_propertyvalue(fid));

CREATE TABLE t_eb_param (fid BIGINT PRIMARY KEY, fnumber VARCHAR(200), fvalue VARCHAR(4000));

CREATE TABLE t_eb_centralized_entity (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fstatus CHAR(1), fdescription VARCHAR(500),
    fmodelid BIGINT REFERENCES t_epm_model(fid), fbussmodelid BIGINT REFERENCES t_eb_businessmodel(fid),
    fdimensionid BIGINT REFERENCES t_epm_dimension(fid), faccount VARCHAR, ftext0 VARCHAR,
    fcreaterid BIGINT REFERENCES t_bos_user(fid), fcreatedate TIMESTAMP,
    fmodifierid BIGINT REFERENCES t_bos_user(fid), fmodifydate TIMESTAMP);
CREATE TABLE t_eb_centralized_orgrange (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fentity BIGINT, frange VARCHAR,
    fdimensionrange VARCHAR, frangenumbers VARCHAR, fentityrange VARCHAR, fentityrangenumbers VARCHAR);
COMMENT ON TABLE t_eb_centralized_orgrange IS 'entry:eb_centralized_entity.orgrange';

CREATE TABLE t_epm_dimensionrelation (fid BIGINT PRIMARY KEY, fmodelid BIGINT REFERENCES t_epm_model(fid), fversion BIGINT);
CREATE TABLE t_epm_dimmemberrelation (fid BIGINT PRIMARY KEY, frelationid BIGINT,
    fdimension1 VARCHAR(100), fdimension2 VARCHAR(100), fdimension3 VARCHAR(100), fdimension4 VARCHAR(100),
    fdimension5 VARCHAR(100), fdimension6 VARCHAR(100),
    fdimension1range INT, fdimension2range INT, fdimension3range INT, fdimension4range INT, fdimension5range INT,
    fdimension6range INT,
    fdimension1view BIGINT, fdimension2view BIGINT, fdimension3view BIGINT, fdimension4view BIGINT, fdimension5view BIGINT,
    fdimension6view BIGINT,
    fstartperiod BIGINT, fendperiod BIGINT, fstatus CHAR(1), fmodifierid BIGINT REFERENCES t_bos_user(fid),
    fmodifytime TIMESTAMP, fdseq INT);

CREATE TABLE t_eb_memberquote (fid BIGINT PRIMARY KEY, fmodelid BIGINT REFERENCES t_epm_model(fid), ftype VARCHAR(10),
    fdimensionid BIGINT REFERENCES t_epm_dimension(fid), fmemberid BIGINT);
CREATE TABLE t_eb_memberquoteentry (fid BIGINT PRIMARY KEY, fquoteid BIGINT REFERENCES t_eb_memberquote(fid),
    fsourceid BIGINT, fsourcetype VARCHAR(10));

CREATE TABLE t_eb_templateentity (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
    fmodelid BIGINT REFERENCES t_epm_model(fid), ftemplatestylenumber VARCHAR(100));
CREATE TABLE t_eb_templatestyle (fid BIGINT PRIMARY KEY, fmodelid BIGINT REFERENCES t_epm_model(fid), fname VARCHAR(200),
    fnumber VARCHAR(100), frowjson VARCHAR, fcoljson VARCHAR, fceljson VARCHAR, fbordercolor VARCHAR(20), fisdefault CHAR(1),
    fpreset CHAR(1), fcreaterfieldid BIGINT REFERENCES t_bos_user(fid), fcreatorid BIGINT REFERENCES t_bos_user(fid),
    fcreatetime TIMESTAMP, fmodifierid BIGINT REFERENCES t_bos_user(fid), fmodifytime TIMESTAMP);
CREATE TABLE t_eb_dyntempl_readonlymems (fid BIGINT PRIMARY KEY, ftemplateid BIGINT REFERENCES t_eb_templateentity(fid),
    fmodelid BIGINT REFERENCES t_epm_model(fid), fisrow CHAR(1), fpartition VARCHAR(100), freadonlymems VARCHAR,
    fsettingtype VARCHAR(10), fdseq INT);
-- Report processes: a template filled for an entity, period, version and data type. Its columns break the naming
-- rule: fmodel, ftemplate, fentity, fversion, fdatatype and fperiod hold ids without the "id" suffix.
CREATE TABLE t_eb_reportprocess (fid BIGINT PRIMARY KEY, fmodel BIGINT REFERENCES t_epm_model(fid),
    ftemplate BIGINT REFERENCES t_eb_templateentity(fid), fentity BIGINT REFERENCES t_epm_membertree(fid),
    fversion BIGINT REFERENCES t_epm_membertree(fid), fdatatype BIGINT REFERENCES t_epm_membertree(fid),
    fperiod BIGINT REFERENCES t_epm_membertree(fid), fstatus VARCHAR(20));
-- Report schemes of a business model (fbizrangeid), the templates they give to entities (eb_templateorg; forgrange
-- is a RangeEnum index), their assignments to a year, version and data type, and the period variables set there.
CREATE TABLE t_eb_rptscheme (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fmodelid BIGINT REFERENCES t_epm_model(fid),
    fbizrangeid BIGINT REFERENCES t_eb_businessmodel(fid), fstatus CHAR(1), forgviewid BIGINT REFERENCES t_eb_dimensionview(fid));
CREATE TABLE t_eb_templateorg (fid BIGINT PRIMARY KEY, fschemeid BIGINT REFERENCES t_eb_rptscheme(fid),
    ftemplateid BIGINT REFERENCES t_eb_templateentity(fid), fapplytemplateid BIGINT REFERENCES t_eb_templateentity(fid),
    forgid BIGINT REFERENCES t_epm_membertree(fid), forgrange INT);
CREATE TABLE t_eb_schemeassign (fid BIGINT PRIMARY KEY, fmodelid BIGINT REFERENCES t_epm_model(fid),
    fbizrangeid BIGINT REFERENCES t_eb_businessmodel(fid), fschemeid BIGINT REFERENCES t_eb_rptscheme(fid),
    fyearid BIGINT REFERENCES t_epm_membertree(fid), fversionid BIGINT REFERENCES t_epm_membertree(fid),
    fdatatypeid BIGINT REFERENCES t_epm_membertree(fid));
-- fvariablenumber holds the id of the eb_periodvariable; fvariablejsontext the chosen member as {"id": ...}.
CREATE TABLE t_eb_schemevariable (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fvariablenumber BIGINT,
    fvariablejsontext VARCHAR);
COMMENT ON TABLE t_eb_schemevariable IS 'entry:eb_schemeassign.schemevariable';
CREATE TABLE t_eb_periodvariable (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
    fdimensionid BIGINT REFERENCES t_epm_dimension(fid));
-- Task lists (forgview breaks the naming rule: a reference without the "id" suffix), their tasks with the templates
-- they carry, and a task issued to an entity (eb_tasksave, ftaskstatus '1' once issued).
CREATE TABLE t_eb_tasklist (fid BIGINT PRIMARY KEY, fmodelid BIGINT REFERENCES t_epm_model(fid),
    fbizmodelid BIGINT REFERENCES t_eb_businessmodel(fid), fyearid BIGINT REFERENCES t_epm_membertree(fid),
    fdatetypeid BIGINT REFERENCES t_epm_membertree(fid), fversionid BIGINT REFERENCES t_epm_membertree(fid),
    forgview BIGINT REFERENCES t_eb_dimensionview(fid));
CREATE TABLE t_eb_taskvariableset (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fvariablenumber BIGINT,
    fvariablejsontext VARCHAR);
COMMENT ON TABLE t_eb_taskvariableset IS 'entry:eb_tasklist.taskvariableset';
CREATE TABLE t_eb_task (fid BIGINT PRIMARY KEY, ftasklistid BIGINT REFERENCES t_eb_tasklist(fid));
CREATE TABLE t_eb_taskreftemplate (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT,
    ftemplateid BIGINT REFERENCES t_eb_templateentity(fid));
COMMENT ON TABLE t_eb_taskreftemplate IS 'entry:eb_task.taskreftemplate';
CREATE TABLE t_eb_tasksave (fid BIGINT PRIMARY KEY, ftaskid BIGINT REFERENCES t_eb_task(fid),
    ftasklistid BIGINT REFERENCES t_eb_tasklist(fid), ftaskstatus CHAR(1), forgid BIGINT REFERENCES t_epm_membertree(fid),
    forgrange INT, forgviewid BIGINT REFERENCES t_eb_dimensionview(fid));

-- Parameters of a model (model 0 holds the global ones): number is the parameter's code, value its text.
CREATE TABLE t_eb_modelparam (fid BIGINT PRIMARY KEY, fmodelid BIGINT REFERENCES t_epm_model(fid), fnumber VARCHAR(20), fvalue VARCHAR(4000));

CREATE TABLE t_eb_distribu_master_task (fid BIGINT PRIMARY KEY, ftaskkey VARCHAR, ftasktype VARCHAR(50), fstatus VARCHAR(20),
    fpriority INT, fcompletionpolicy VARCHAR(20), ftotaltask INT, fcompletedtask INT, ftaskparam VARCHAR, ftaskresult VARCHAR,
    fcreatorid BIGINT REFERENCES t_bos_user(fid), fcreatetime TIMESTAMP, fstarttime TIMESTAMP, fendtime TIMESTAMP,
    fupdatetime TIMESTAMP);
CREATE TABLE t_eb_distribu_sub_task (fid BIGINT PRIMARY KEY, fmastertaskid BIGINT, ftaskkey VARCHAR, ftasktype VARCHAR(50),
    fstatus VARCHAR(20), fretrycount INT, fmaxretrycount INT, fdseq INT, fpriority INT, fversion BIGINT, ftraceid VARCHAR(50),
    finstanceid VARCHAR(50), ftenantid VARCHAR(50), faccountid VARCHAR(50), fstarttime TIMESTAMP, fendtime TIMESTAMP,
    fcreatorid BIGINT REFERENCES t_bos_user(fid), fcreatetime TIMESTAMP, fupdatetime TIMESTAMP, ftaskparam VARCHAR,
    ftaskresult VARCHAR, fattachment VARCHAR);

CREATE TABLE t_eb_applicationscenario (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
    fmodelid BIGINT REFERENCES t_epm_model(fid));
-- Control start versions: the members of a model that budget control starts from, in effect between two times.
CREATE TABLE t_eb_controlversion (fid BIGINT PRIMARY KEY, feffectivetime TIMESTAMP, finvalidtime TIMESTAMP,
    fmodelid BIGINT REFERENCES t_epm_model(fid), fscenarioid BIGINT REFERENCES t_eb_applicationscenario(fid),
    fversionid BIGINT REFERENCES t_epm_membertree(fid), facversionid BIGINT REFERENCES t_epm_membertree(fid),
    fdatatypeid BIGINT REFERENCES t_epm_membertree(fid), faudittrailid BIGINT REFERENCES t_epm_membertree(fid),
    fbussmodelid BIGINT REFERENCES t_eb_businessmodel(fid));

-- Member data permissions. eb_permcontroldim: the dimensions under data permission control (numbers joined by '!'; no
-- row: only Entity) and the dimensions whose permissions are kept apart by view. eb_permdimgroup: groups of
-- dimensions whose members are granted together.
CREATE TABLE t_eb_permcontroldim (fid BIGINT PRIMARY KEY, fmodelid BIGINT REFERENCES t_epm_model(fid),
    fpermcontroldim VARCHAR(1000), fviewcontroldim VARCHAR(1000));
CREATE TABLE t_eb_permdimgroup (fid BIGINT PRIMARY KEY, fmodelid BIGINT REFERENCES t_epm_model(fid));
CREATE TABLE t_eb_permdimgroup_entry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fdimgroupname VARCHAR(200));
COMMENT ON TABLE t_eb_permdimgroup_entry IS 'entry:eb_permdimgroup.entryentity';
CREATE TABLE t_eb_permdimgroup_dim (fid BIGINT, fpkid BIGINT PRIMARY KEY, fbasedataid BIGINT REFERENCES t_epm_dimension(fid));
COMMENT ON TABLE t_eb_permdimgroup_dim IS 'mulbasedata:eb_permdimgroup.entryentity.dimgroup';
-- The permission rows of one owner (fuserid: a user or a user group) on one set of dimensions (fdimshortnums: short
-- numbers in the model's order, e.g. '!AC!!EN!') in one group (fpermgroup: DATA or MANAGER). Whoever saves the rows
-- gives fversion a new value. The rows are in order; fpermval holds MANAGER 1, GIVE 2, READ 4, WRITE 8,
-- DATAPERMEXTENDS 16. Each row has one record per dimension in the same order: a member, or a property value when
-- fismember is '0', with the member's view (0 for none).
CREATE TABLE t_eb_dimmembperm (fid BIGINT PRIMARY KEY, fmodelid BIGINT REFERENCES t_epm_model(fid),
    fdimshortnums VARCHAR(200), fpermgroup VARCHAR(20), fuserid BIGINT, fversion BIGINT);
CREATE TABLE t_eb_dimmembperm_entry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fpermval INT);
COMMENT ON TABLE t_eb_dimmembperm_entry IS 'entry:eb_dimmembperm.entryentity';
CREATE TABLE t_eb_dimmembperm_member (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fismember CHAR(1),
    fmemberid BIGINT, fviewid BIGINT REFERENCES t_eb_dimensionview(fid));
COMMENT ON TABLE t_eb_dimmembperm_member IS 'entry:eb_dimmembperm.entryentity.memberentity';
-- The administrators of a model.
CREATE TABLE t_epm_model_admin (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fuserid BIGINT REFERENCES t_bos_user(fid));
COMMENT ON TABLE t_epm_model_admin IS 'entry:epm_model.modeladmin';
-- Business rules and their accounts; fisleft '1' marks the left side of a rule.
CREATE TABLE t_eb_bizruleset (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fmodelid BIGINT REFERENCES t_epm_model(fid),
    fstatus CHAR(1));
CREATE TABLE t_eb_bizrulesetacc (fid BIGINT PRIMARY KEY, fruleid BIGINT, fisleft CHAR(1), fmemberkey VARCHAR(1000));
-- Functions of business rules: one row a function (RuleFunction.toDynamicObj); fruleid is the rule's id.
CREATE TABLE t_eb_rulefunctionsentity (fid BIGINT PRIMARY KEY, fruleid BIGINT, ffunctiontype VARCHAR(50),
    ffunctionkey VARCHAR(100), ffunctioninfostr VARCHAR, ffunctionshowstr VARCHAR);
-- Version-copy schemes: source and target version, the DataType and BudgetPeriod members copied, the audit trails
-- of each side, and the conditions of the other dimensions as JSON (VersionCopyConditionDto list).
CREATE TABLE t_eb_versioncopyscheme (fid BIGINT PRIMARY KEY, fschemenum VARCHAR(200), fschemename VARCHAR(200),
    fcreatedate TIMESTAMP, fmodelid BIGINT REFERENCES t_epm_model(fid), fdimmemberjson VARCHAR,
    ftarversionid BIGINT REFERENCES t_epm_membertree(fid), fsrcversionid BIGINT REFERENCES t_epm_membertree(fid));
CREATE TABLE t_eb_versioncopyscheme_srctrial (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT,
    fsrctrialid BIGINT REFERENCES t_epm_membertree(fid));
COMMENT ON TABLE t_eb_versioncopyscheme_srctrial IS 'entry:eb_versioncopyscheme.ent_srctrial';
CREATE TABLE t_eb_versioncopyscheme_tartrial (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT,
    ftartrialid BIGINT REFERENCES t_epm_membertree(fid));
COMMENT ON TABLE t_eb_versioncopyscheme_tartrial IS 'entry:eb_versioncopyscheme.ent_tartrial';
CREATE TABLE t_eb_versioncopyscheme_datatype (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT,
    fdatatypeid BIGINT REFERENCES t_epm_membertree(fid));
COMMENT ON TABLE t_eb_versioncopyscheme_datatype IS 'entry:eb_versioncopyscheme.ent_datatype';
CREATE TABLE t_eb_versioncopyscheme_period (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT,
    fperiodid BIGINT REFERENCES t_epm_membertree(fid));
COMMENT ON TABLE t_eb_versioncopyscheme_period IS 'entry:eb_versioncopyscheme.ent_period';
-- Executions of a version-copy scheme: who ran it, when, its status (ExecutorSatusEnum code) and the Entity members
-- it covered.
CREATE TABLE t_eb_versioncopyrecord (fid BIGINT PRIMARY KEY, fschemeid BIGINT REFERENCES t_eb_versioncopyscheme(fid),
    fexecutetime TIMESTAMP, fexecutorid BIGINT REFERENCES t_bos_user(fid), fstatus VARCHAR(20));
CREATE TABLE t_eb_versioncopyrecord_entity (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT,
    fentityid BIGINT REFERENCES t_epm_membertree(fid));
COMMENT ON TABLE t_eb_versioncopyrecord_entity IS 'entry:eb_versioncopyrecord.ent_entity';
