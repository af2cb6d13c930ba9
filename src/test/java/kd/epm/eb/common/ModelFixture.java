/*
 * Builds test models by saving real entities through the platform's save and load helpers, so the
 * code under test reads them as ordinary data. One instance stands for one model. The dimension,
 * member, view and view-member calls fill its lookup maps, and later calls find earlier objects
 * through those maps, so parents, dimensions and views must be put in before anything that refers
 * to them. Static helpers create users, groups and bare records. cube pushes the recorded member
 * trees to an OLAP server, and the permission helpers write rows keyed by the fixture's dimension
 * and member names.
 */
package kd.epm.eb.common;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.EncryptUtils;
import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * Test data: a model put into the platform's data through the platform's own calls. Every model gets a
 * unique number, so tests do not see each other's data.
 */
public class ModelFixture {

    /**
     * Member entity used for every dimension this fixture creates; it is set as each dimension's
     * membermodel.
     */
    public static final String MEMBER_ENTITY = "epm_membertree";

    /**
     * Counter shared by all instances; together with the nanoTime suffix it keeps model numbers
     * distinct.
     */
    private static int seq;

    public final long modelId;
    public final String modelNumber;
    /**
     * Dimension ids by number, filled by dimension; the map's size also supplies the next
     * dimension's dseq.
     */
    public final Map<String, Long> dims = new HashMap<>();
    /** Member ids by "Dim.Number". */
    public final Map<String, Long> members = new HashMap<>();
    /**
     * Saved member objects by id, kept so later calls can read a parent's longnumber and level and
     * save it again without reloading.
     */
    private final Map<Long, DynamicObject> memberObjs = new HashMap<>();
    /** Parent numbers by "Dim.Number" (null for a root), in the order the members were put in. */
    private final Map<String, String> parents = new LinkedHashMap<>();
    /** View member row ids by "viewId.Number". */
    public final Map<String, Long> viewMembers = new HashMap<>();

    public ModelFixture(ApplicationTypeEnum reportType) {
        // The first model gets M1_ followed by the current nanoTime; the data source helper reuses
        // this number.
        modelNumber = "M" + (++seq) + "_" + System.nanoTime();
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("number", modelNumber);
        model.set("shownumber", "S" + modelNumber);
        model.set("name", "Model " + modelNumber);
        model.set("reporttype", reportType.getIndex());
        modelId = save(model);
    }

    /**
     * Returns the id the object holds after the save.
     */
    public static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }

    /** A new object of the entity with the given fields set (name, value pairs); save it with {@link #save}. */
    public static DynamicObject newObject(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments alternate between field name and value; an odd count throws
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    /** Saves a new object of the entity with the given fields set; returns its id. */
    public static long record(String entity, Object... fieldValues) {
        return save(newObject(entity, fieldValues));
    }

    /**
     * Saves a dimension of this model that uses the fixture's member entity, and records its id
     * under its number so members can refer to it.
     */
    public long dimension(String number, String shortNumber) {
        DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        dim.set("number", number);
        dim.set("name", number + " name");
        dim.set("shortnumber", shortNumber);
        dim.set("membermodel", MEMBER_ENTITY);
        dim.set("model", modelId);
        // dseq follows creation order in this fixture, so the first dimension gets 1 and the
        // second gets 2.
        dim.set("dseq", dims.size() + 1);
        long id = save(dim);
        dims.put(number, id);
        return id;
    }

    /** A member under parentNumber (null for the root); level, longnumber and isleaf are kept right. */
    public long member(String dim, String number, String parentNumber) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(MEMBER_ENTITY);
        member.set("number", number);
        member.set("name", number + " name");
        member.set("shownumber", number);
        member.set("model", modelId);
        member.set("dimension", dims.get(dim));
        member.set("isleaf", true);
        // dseq counts all members of the fixture rather than per dimension, so the fourth member
        // put in gets 4 whatever its dimension.
        member.set("dseq", members.size() + 1);
        member.set("aggoprt", "+");
        member.set("storagetype", "1");
        // A root starts the longnumber path and sits at level 1.
        if (parentNumber == null) {
            member.set("longnumber", number);
            member.set("level", 1);
        } else {
            // The parent must already have been put in through this fixture for the same
            // dimension; otherwise the lookup gives null and the next line throws.
            DynamicObject parent = memberObjs.get(members.get(dim + "." + parentNumber));
            member.set("parent", parent.getLong("id"));
            // For example, parent Entity!E1 at level 2 gives child E11 the longnumber
            // Entity!E1!E11 and level 3.
            member.set("longnumber", parent.getString("longnumber") + "!" + number);
            member.set("level", parent.getInt("level") + 1);
            // A parent is still marked a leaf until its first child arrives, so it is saved again
            // only then and later children cost no extra save.
            if (parent.getBoolean("isleaf")) {
                parent.set("isleaf", false);
                save(parent);
            }
        }
        long id = save(member);
        members.put(dim + "." + number, id);
        // Recorded in insertion order after the save; cube relies on every parent coming before
        // its children in this map.
        parents.put(dim + "." + number, parentNumber);
        // The same object is kept, so memberSet and later children change and save it rather than
        // a copy.
        memberObjs.put(id, member);
        return id;
    }

    /** Sets fields of a member already put in. */
    public void memberSet(String dim, String number, String field, Object value) {
        // An unknown member gives a null object here, and the set on the next line then throws
        // NullPointerException.
        DynamicObject member = memberObjs.get(members.get(dim + "." + number));
        member.set(field, value);
        save(member);
    }

    public long member(String dimNumber) {
        // Takes a "Dim.Number" key; an unknown key unboxes null and throws.
        return members.get(dimNumber);
    }

    /**
     * Saves a dimension view of this model; unlike members, its id is not recorded, so the caller
     * keeps it.
     */
    public long view(String dim, String number, boolean base, Long viewGroupId) {
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
        view.set("number", number);
        view.set("name", number + " name");
        view.set("model", modelId);
        view.set("dimension", dims.get(dim));
        // source is "1" for a base view and "0" otherwise.
        view.set("source", base ? "1" : "0");
        // viewGroupId may be null, as in the standard model.
        view.set("viewgroup", viewGroupId);
        return save(view);
    }

    /**
     * Saves a view group with only a number; the group is not tied to the model.
     */
    public long viewGroup(String number) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("eb_viewgroup");
        group.set("number", number);
        return save(group);
    }

    /** A view member that stands for the dimension member of the same number. */
    public long viewMember(long viewId, String dim, String number, String parentNumber) {
        DynamicObject vm = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
        vm.set("model", modelId);
        vm.set("dimension", dims.get(dim));
        vm.set("view", viewId);
        // Points at the dimension member of the same number, which must already exist; an unknown
        // number stores null.
        vm.set("memberid", members.get(dim + "." + number));
        vm.set("number", number);
        vm.set("name", number + " name");
        vm.set("shownumber", number);
        vm.set("membersource", "1");
        // dseq counts view members across all views of the fixture.
        vm.set("dseq", viewMembers.size() + 1);
        vm.set("isleaf", true);
        if (parentNumber == null) {
            vm.set("longnumber", number);
        } else {
            // Parents are looked up per view, so a parent must be put in this view first; it is
            // reloaded, marked as not a leaf and saved again for every child.
            long parentId = viewMembers.get(viewId + "." + parentNumber);
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, "eb_viewmember");
            vm.set("parent", parentId);
            vm.set("longnumber", parent.getString("longnumber") + "!" + number);
            parent.set("isleaf", false);
            save(parent);
        }
        long id = save(vm);
        // Keyed by view id and number, so the same member number can appear in several views.
        viewMembers.put(viewId + "." + number, id);
        return id;
    }

    /** A business model; each pair is a dimension number and the view (or view group, negated) it uses. */
    public long businessModel(String number, Object... dimViews) {
        DynamicObject bm = BusinessDataServiceHelper.newDynamicObject("eb_businessmodel");
        bm.set("number", number);
        bm.set("model", modelId);
        DynamicObjectCollection rows = bm.getDynamicObjectCollection("entryentity");
        // Arguments come in pairs of dimension number and Long, where an int would fail the cast.
        // A negative value is a negated view group id, so -42L sets viewgroup 42, and a positive
        // value sets view.
        for (int i = 0; i < dimViews.length; i += 2) {
            DynamicObject row = rows.addNew();
            row.set("dimension", dims.get((String) dimViews[i]));
            long view = (Long) dimViews[i + 1];
            row.set(view < 0 ? "viewgroup" : "view", Math.abs(view));
        }
        return save(bm);
    }

    /**
     * Saves a dataset of this model over the named dimensions, one entry row each in the given
     * order; an unknown dimension number stores null.
     */
    public long dataset(String number, Long businessModelId, String... dimNumbers) {
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("number", number);
        ds.set("name", number + " name");
        ds.set("model", modelId);
        ds.set("businessmodel", businessModelId);
        DynamicObjectCollection rows = ds.getDynamicObjectCollection("entryentity");
        for (String dim : dimNumbers) {
            rows.addNew().set("dimension", dims.get(dim));
        }
        return save(ds);
    }

    /**
     * The standard small model: Account (A1, A2 in dataset DS), Entity (E1 with E11 and E12, E2), BudgetPeriod
     * (FY2023..FY2025 with a quarter each), a base view V1 on Entity (E2 above E1 above E11) used by business
     * model BM, and dataset DS over the three dimensions.
     */
    public static ModelFixture standard() {
        return standard(ApplicationTypeEnum.BG);
    }

    /** The standard small model of the given kind. */
    public static ModelFixture standard(ApplicationTypeEnum reportType) {
        ModelFixture f = new ModelFixture(reportType);
        f.dimension("Account", "AC");
        f.dimension("Entity", "EN");
        f.dimension("BudgetPeriod", "BP");
        // Roots go in before their children, as member requires.
        f.member("Account", "Account", null);
        f.member("Account", "A1", "Account");
        f.member("Account", "A2", "Account");
        f.member("Entity", "Entity", null);
        f.member("Entity", "E1", "Entity");
        f.member("Entity", "E11", "E1");
        f.member("Entity", "E12", "E1");
        f.member("Entity", "E2", "Entity");
        f.member("BudgetPeriod", "BudgetPeriod", null);
        // Each year member gets one quarter child, numbered with the year's number plus ".Q1".
        for (String year : new String[]{"FY2023", "FY2024", "FY2025"}) {
            f.member("BudgetPeriod", year, "BudgetPeriod");
            f.member("BudgetPeriod", year + ".Q1", year);
        }
        // V1 reorders Entity, placing E2 above E1 although they are siblings in the dimension, and
        // it leaves E12 out.
        long v1 = f.view("Entity", "V1", true, null);
        f.viewMember(v1, "Entity", "Entity", null);
        f.viewMember(v1, "Entity", "E2", "Entity");
        f.viewMember(v1, "Entity", "E1", "E2");
        f.viewMember(v1, "Entity", "E11", "E1");
        // views and ids are public, so tests can reach V1, BM and DS by name.
        f.views.put("V1", v1);
        long bm = f.businessModel("BM", "Entity", v1);
        long ds = f.dataset("DS", bm, "Account", "Entity", "BudgetPeriod");
        // The accounts can be linked to DS only once it exists, which is why these calls come
        // after dataset.
        f.memberSet("Account", "A1", "dataset", ds);
        f.memberSet("Account", "A2", "dataset", ds);
        f.ids.put("BM", bm);
        f.ids.put("DS", ds);
        return f;
    }

    /** A dimension whose root, of the same number, holds the given members. */
    public void flatDimension(String dim, String shortNumber, String... numbers) {
        // The root's number equals the dimension number, matching the roots that standard builds.
        dimension(dim, shortNumber);
        member(dim, dim, null);
        for (String number : numbers) {
            member(dim, number, dim);
        }
    }

    /** A Metric dimension: M1 and M3 amounts with 2 decimals, M2 text. */
    public void metric() {
        dimension("Metric", "MT");
        member("Metric", "Metric", null);
        for (String number : new String[]{"M1", "M2", "M3"}) {
            member("Metric", number, "Metric");
            // M2 is text and the others are currency; both fields are set after each member is
            // saved, at the cost of two extra saves per member.
            memberSet("Metric", number, "datatype", "M2".equals(number) ? MetricDataTypeEnum.TEXT.getIndex() : MetricDataTypeEnum.CURRENCY.getIndex());
            memberSet("Metric", number, "decimalnum", 2);
        }
    }

    /** The setting that holds the key of stored credentials; tests use a key of their own. */
    public static void encryptKey() {
        // The key is set only when absent, so a key already given to the JVM takes precedence and
        // repeated calls change nothing.
        if (System.getProperty(EncryptUtils.KEY_PROPERTY) == null) {
            System.setProperty(EncryptUtils.KEY_PROPERTY, "epm-eb-common-test-key");
        }
    }

    /** An OLAP data source of this data center at 127.0.0.1:port (credentials stored encrypted), set on the model. */
    public long dataSource(int port) {
        // Makes sure the key setting exists before the aesEncrypt calls below.
        encryptKey();
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("epbs_datasource");
        ds.set("number", "DS_" + modelNumber);
        ds.set("name", "OLAP " + modelNumber);
        ds.set("serveraddress", "127.0.0.1");
        // The port is stored as text.
        ds.set("port", String.valueOf(port));
        ds.set("username", EncryptUtils.aesEncrypt("olap"));
        ds.set("password", EncryptUtils.aesEncrypt("olap-password"));
        ds.set("accountid", RequestContext.get().getAccountId());
        long id = save(ds);
        // The model is reloaded and saved again so that its datasource points at the new record.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        model.set("datasource", id);
        save(model);
        return id;
    }

    /**
     * Creates a cube on the OLAP server at 127.0.0.1:port with the given dimensions and their members, through the
     * server's own metadata commands; a parent adds up its children and is computed when read.
     */
    public void cube(int port, String cubeNumber, String... dimNumbers) {
        OlapConnectionStringBuilder builder = new OlapConnectionStringBuilder();
        // Connects to the OLAP web service on the local host at the given port, with the cube as
        // the catalog.
        builder.setDataSource("http://127.0.0.1:" + port + "/bos-olap-webserver/services/httpolap");
        builder.setInitialCatalog(cubeNumber);
        try (OlapConnection conn = new OlapConnection(builder.toString())) {
            // The cube is created first, then one member command is sent per dimension.
            conn.Open();
            MetadataCommandInfo cube = new MetadataCommandInfo();
            cube.setMetadataType(MetadataTypes.Cube);
            cube.setAction(CommandTypes.create);
            cube.setName(cubeNumber);
            new OlapCommand(conn, cube).executeNonQuery();
            for (String dim : dimNumbers) {
                Map<String, MemberMetadataItem> items = new LinkedHashMap<>();
                // parents keeps insertion order and every member went in after its parent, so
                // items.get(parent) always finds the parent's item.
                parents.forEach((key, parent) -> {
                    if (key.startsWith(dim + ".")) {
                        // Strips the "Dim." prefix, so the key Entity.E11 gives E11.
                        String number = key.substring(dim.length() + 1);
                        items.put(number, new MemberMetadataItem(number));
                        if (parent != null) {
                            // Each child joins its parent's factors with "+"; the parent is set to
                            // DynamicCalc once per child.
                            items.get(parent).addFactor(number, "+");
                            items.get(parent).setStorageType(MemberStorageTypes.DynamicCalc);
                        }
                    }
                });
                MetadataCommandInfo meta = new MetadataCommandInfo();
                meta.setMetadataType(MetadataTypes.Member);
                meta.setAction(CommandTypes.create);
                // Members belong to cube.dimension, for example CUBE1.Entity.
                meta.setOwnerUniqueName(cubeNumber + "." + dim);
                meta.getItems().addAll(items.values());
                new OlapCommand(conn, meta).executeNonQuery();
            }
        }
    }

    /** Sets a model parameter (eb_modelparam) of this model. */
    public void param(String number, String value) {
        // Looks up an existing parameter with this model and number, so setting the same number
        // twice updates one row instead of adding a second.
        DynamicObject param = BusinessDataServiceHelper.loadSingle("eb_modelparam", "id, model, number, value",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        if (param == null) {
            param = BusinessDataServiceHelper.newDynamicObject("eb_modelparam");
            param.set("model", modelId);
            param.set("number", number);
        }
        param.set("value", value);
        save(param);
    }

    /** Views and other ids of the standard model by name. */
    public final Map<String, Long> views = new HashMap<>();
    /**
     * Like views, it is initialised before any constructor body runs despite being declared last,
     * so standard can fill it.
     */
    public final Map<String, Long> ids = new HashMap<>();

    /** A user of the platform. */
    public static long user(String number) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", number);
        user.set("name", number + " name");
        // The number doubles as the username.
        user.set("username", number);
        user.set("enable", "1");
        return save(user);
    }

    /** A user group under a parent group (0 for none) holding the users. */
    public static long userGroup(String number, long parentId, long... userIds) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bos_usergroup");
        group.set("number", number);
        group.set("name", number + " name");
        // A parentId of 0 is stored as given when there is no parent group.
        group.set("parent", parentId);
        long groupId = save(group);
        // One membership record per user, saved after the group so it can refer to the group's id.
        for (long userId : userIds) {
            DynamicObject staff = BusinessDataServiceHelper.newDynamicObject("bos_usergroupstaff");
            staff.set("group", groupId);
            staff.set("user", userId);
            save(staff);
        }
        return groupId;
    }

    /**
     * Adds the user as an administrator row of the model; reloading the model first keeps any rows
     * added earlier.
     */
    public void admin(long userId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        model.getDynamicObjectCollection("modeladmin").addNew().set("user", userId);
        save(model);
    }

    /** The dimensions under data permission control and those kept apart by view, numbers joined by '!'. */
    public void permControl(String permDims, String viewDims) {
        DynamicObject control = BusinessDataServiceHelper.newDynamicObject("eb_permcontroldim");
        control.set("model", modelId);
        control.set("permcontroldim", permDims);
        control.set("viewcontroldim", viewDims);
        save(control);
    }

    /** A group of dimensions granted together. */
    public void permDimGroup(String name, String... dimNumbers) {
        // The model has a single group record, created on first use; later calls add rows to it.
        DynamicObject groups = BusinessDataServiceHelper.loadSingle("eb_permdimgroup", "id", new QFilter("model", "=", modelId).toArray());
        if (groups == null) {
            groups = BusinessDataServiceHelper.newDynamicObject("eb_permdimgroup");
            groups.set("model", modelId);
        }
        DynamicObject row = groups.getDynamicObjectCollection("entryentity").addNew();
        row.set("dimgroupname", name);
        for (String dim : dimNumbers) {
            // Each dimension becomes a row of the group's dimension collection, stored by
            // dimension id.
            row.getDynamicObjectCollection("dimgroup").addNew().set("fbasedataid", dims.get(dim));
        }
        save(groups);
    }

    /** A permission row: its value, then per dimension "Dim.Number", "Dim.Number@viewId" or a property value id. */
    public static Object[] row(int permVal, Object... members) {
        // For example, row(1, "Entity.E1", valueId) gives {1, "Entity.E1", valueId}.
        Object[] row = new Object[members.length + 1];
        row[0] = permVal;
        System.arraycopy(members, 0, row, 1, members.length);
        return row;
    }

    /** Saves an owner's permission rows on the dimensions (e.g. "!AC!!EN!"), replacing earlier ones, with a new version. */
    public void permRows(long owner, PermGroupEnum group, String dimShortNums, Object[]... rows) {
        // A fresh global id becomes the version on each call.
        permRows(DB.genGlobalLongId(), owner, group, dimShortNums, rows);
    }

    public void permRows(long version, long owner, PermGroupEnum group, String dimShortNums, Object[]... rows) {
        // The record is found by model, dimension short numbers, group and owner, so the same key
        // reuses one record and replaces its rows.
        DynamicObject perm = BusinessDataServiceHelper.loadSingle("eb_dimmembperm", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("dimshortnums", "=", dimShortNums), new QFilter("permgroup", "=", group.name()), new QFilter("userid", "=", owner)});
        if (perm == null) {
            perm = BusinessDataServiceHelper.newDynamicObject("eb_dimmembperm");
            perm.set("model", modelId);
            perm.set("dimshortnums", dimShortNums);
            perm.set("permgroup", group.name());
            perm.set("userid", owner);
        }
        perm.set("version", version);
        DynamicObjectCollection entries = perm.getDynamicObjectCollection("entryentity");
        // Clearing first makes the call replace the owner's rows instead of appending to them.
        entries.clear();
        for (Object[] row : rows) {
            DynamicObject entry = entries.addNew();
            entry.set("permval", row[0]);
            for (int i = 1; i < row.length; i++) {
                DynamicObject member = entry.getDynamicObjectCollection("memberentity").addNew();
                // A String cell names a member as "Dim.Number", optionally followed by "@viewId";
                // any other value is stored as a property value id with ismember false.
                boolean isMember = row[i] instanceof String;
                String[] spec = isMember ? ((String) row[i]).split("@") : null;
                member.set("ismember", isMember);
                // For example, "Entity.E1@7" stores E1's id with view 7, while "Entity.E1" stores
                // view 0.
                member.set("memberid", isMember ? members.get(spec[0]) : row[i]);
                // A view suffix that is not a number throws NumberFormatException.
                member.set("view", isMember && spec.length > 1 ? Long.parseLong(spec[1]) : 0L);
            }
        }
        save(perm);
    }

    /** A property value of a dimension's members; returns its id. */
    public long propertyValue(String dim, String property, String value, String... memberNumbers) {
        DynamicObject prop = BusinessDataServiceHelper.newDynamicObject("epm_memberproperty");
        prop.set("number", property);
        prop.set("model", modelId);
        prop.set("dimension", dims.get(dim));
        DynamicObject val = BusinessDataServiceHelper.newDynamicObject("epm_propertyvalue");
        val.set("number", value);
        // The property is saved first so its id can be set on the value.
        val.set("property", save(prop));
        long valueId = save(val);
        // Members are referred to by number, not by id, and each reference is saved on its own.
        for (String member : memberNumbers) {
            DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("epm_memberpropvalue");
            ref.set("model", modelId);
            ref.set("membernumber", member);
            ref.set("propertyvalue", valueId);
            save(ref);
        }
        return valueId;
    }
}
