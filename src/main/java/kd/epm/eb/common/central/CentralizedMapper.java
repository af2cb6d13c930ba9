/*
 * Reads and writes records of the eb_centralized_entity form, moving data between ContralDao
 * objects and platform DynamicObject rows. The two save methods copy the dao's header fields and
 * rebuild the orgrange child collection from its cells: saveContral saves one record, and
 * saveImportContral loads every existing record in a single query and saves the whole batch in one
 * call. The two getters load records and turn each one into a dao through
 * CentraliTransUtils.doj2dao. Callers get one shared instance from getInstance, and the class has
 * no instance fields.
 */
package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CentralizedMapper {

    /**
     * Created once when the class loads, and getInstance always returns this object; with no
     * instance fields, callers who share it share no data through it.
     */
    private final static CentralizedMapper instance = new CentralizedMapper();
    private final static String ENTITYNAME = "eb_centralized_entity";

    public static CentralizedMapper getInstance(){
        return instance;
    }

    /**
     * Precondition: the dao's id must be non-null, because longValue() is called on it, and 0
     * means create. The creator and creation date come from the dao only for a new record, so an
     * edit keeps the stored values, while the modifier and modification date are written in both
     * cases.
     */
    public ContralDao saveContral(ContralDao contralDao) {
        Long id = contralDao.getId();
        DynamicObject entity;
        if (id.longValue() == 0L) {
            entity = BusinessDataServiceHelper.newDynamicObject(ENTITYNAME);
            entity.set("creater", contralDao.getCreater());
            entity.set("createdate", contralDao.getCreatedate());
        } else {
            entity = BusinessDataServiceHelper.loadSingle(id, ENTITYNAME);
        }
        entity.set("status", contralDao.isEnable());
        entity.set("number", contralDao.getNumber());
        entity.set("bussmodel", contralDao.getBussmodelId());
        entity.set("description", contralDao.getDescription());
        entity.set("model", contralDao.getModelId());
        entity.set("dimension", contralDao.getDimensionId());
        entity.set("account", contralDao.getAccounts());
        entity.set("text0", contralDao.getAccountNames());
        // Clearing before re-adding makes the dao's cells the complete new set of child rows: a
        // stored record with three rows, saved from a dao with two cells, ends up with exactly
        // two.
        DynamicObjectCollection orgrange = entity.getDynamicObjectCollection("orgrange");
        orgrange.clear();
        for (ContralCellDao cellDao : contralDao.getCells()) {
            DynamicObject childEntity = orgrange.addNew();
            childEntity.set("entity", cellDao.getTargetEntity());
            childEntity.set("range", cellDao.getDimensionrangeShow());
            childEntity.set("dimensionrange", cellDao.getDimensionrange());
            childEntity.set("rangenumbers", cellDao.getRangenumbers());
            childEntity.set("entityrange", cellDao.getEntityRange());
            childEntity.set("entityrangenumbers", cellDao.getEntityRangeNumbers());
        }

        entity.set("modifier", contralDao.getModifier());
        entity.set("modifydate", contralDao.getModifydate());
        // The id of the first saved object is the generated id for a new record, or the same id
        // for an edit; it is copied onto the dao that is returned.
        Object[] save = SaveServiceHelper.save(new DynamicObject[] {entity});
        contralDao.setId(((DynamicObject)save[0]).getLong("id"));
        
        return contralDao;
    }
    
    /**
     * This is the batch form of saveContral: one load covers all positive ids and one save covers
     * the lot. An id of 0 or null creates a record, and any other id whose record is not loaded is skipped
     * without error. No ids are written back to the daos.
     */
    public void saveImportContral(List<ContralDao> contralDaos) {
        // 批量预先加载已存在的entity，避免循环内N次ORM load
        Set<Long> existIds = new HashSet<>();
        for (ContralDao contralDao : contralDaos) {
            Long id = contralDao.getId();
            // Only positive ids are queried. A negative id such as -5 is not 0 or null either, so
            // in the loop below its map lookup misses and that dao is skipped.
            if (id != null && id > 0L) {
                existIds.add(id);
            }
        }
        Map<Long, DynamicObject> existMap = new HashMap<>();
        if (!existIds.isEmpty()) {
            // One query with an in filter fetches all fields of every existing record at once; an
            // id with no matching row simply gets no map entry.
            DynamicObject[] exists = BusinessDataServiceHelper.load(ENTITYNAME, "*",
                    new QFilter[]{new QFilter("id", "in", existIds)});
            if (exists != null) {
                for (DynamicObject dy : exists) {
                    existMap.put(dy.getLong("id"), dy);
                }
            }
        }

        // Capacity is the dao count divided by 0.75, rounded up: 10 daos give ceil(13.33) = 14.
        // Skipped daos leave the list shorter than this.
        int initialCapacity = (int) Math.ceil(contralDaos.size() / 0.75);
        List<DynamicObject> template = new ArrayList<>(initialCapacity);
        for (ContralDao contralDao : contralDaos) {
            Long id = contralDao.getId();
            DynamicObject entity;
            // A null id, like 0, means a new record.
            if (id == null || id.longValue() == 0L) {
                entity = BusinessDataServiceHelper.newDynamicObject(ENTITYNAME);
                entity.set("creater", contralDao.getCreater());
                entity.set("createdate", contralDao.getCreatedate());
            } else {
                entity = existMap.get(id);
                if (entity == null) {
                    // 导入数据中的id在库中不存在，跳过
                    continue;
                }
            }
            entity.set("status", contralDao.isEnable());
            entity.set("number", contralDao.getNumber());
            entity.set("description", contralDao.getDescription());
            entity.set("model", contralDao.getModelId());
            entity.set("dimension", contralDao.getDimensionId());
            entity.set("account", contralDao.getAccounts());
            entity.set("text0", contralDao.getAccountNames());
            entity.set("bussmodel", contralDao.getBussmodelId());
            DynamicObjectCollection orgrange = entity.getDynamicObjectCollection("orgrange");
            orgrange.clear();
            for (ContralCellDao cellDao : contralDao.getCells()) {
                DynamicObject childEntity = orgrange.addNew();
                childEntity.set("entity", cellDao.getTargetEntity());
                childEntity.set("range", cellDao.getDimensionrangeShow());
                childEntity.set("dimensionrange", cellDao.getDimensionrange());
                childEntity.set("rangenumbers", cellDao.getRangenumbers());
                childEntity.set("entityrange", cellDao.getEntityRange());
                childEntity.set("entityrangenumbers", cellDao.getEntityRangeNumbers());
            }

            entity.set("modifier", contralDao.getModifier());
            entity.set("modifydate", contralDao.getModifydate());
            template.add(entity);
        }
        // If the input is empty, or every dao was skipped, no save call is made.
        if (template.size() > 0) {
            SaveServiceHelper.save(template.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Loads one record by id and converts it with CentraliTransUtils.doj2dao; the result when no
     * record has that id depends on those two calls.
     */
    public ContralDao getContral(Long id) {
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(id, ENTITYNAME);
        return CentraliTransUtils.doj2dao(entity);
    }

    /**
     * Returns only enabled records that match both the model and the business model. The rows come
     * from the platform cache, so the list follows the iteration order of the returned map and is
     * empty when nothing matches.
     */
    public List<ContralDao> getContralByModelId(Long modelId, Long bussmodelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("status", "=", true));
        qFilter.and(new QFilter("bussmodel", "=", bussmodelId));
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache(ENTITYNAME, qFilter.toArray());
        ArrayList<ContralDao> contralDaos = new ArrayList<>();
        for (Map.Entry<Object, DynamicObject> entry : objectMap.entrySet()) {
            ContralDao contralDao = CentraliTransUtils.doj2dao(entry.getValue());
            contralDaos.add(contralDao);
        }
        return contralDaos;
    }

}
