// Stand-in for the sibling module's OLAP audit service: keeps the commands it was handed and opens the log page as a form.
package kd.epm.epbs.business.log.audit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.olap.dataSources.CommandInfo;

public final class OlapAuditServiceHelper {

    /** The form the log page opens. */
    public static final String LOG_PAGE_FORM = "epbs_olapoplog";

    private static final List<List<Object>> ENHANCED = Collections.synchronizedList(new ArrayList<>());

    private OlapAuditServiceHelper() {
    }

    public static void enhanceCommandWithAudit(long modelId, String cubeNumber, List<CommandInfo> commands) {
        ENHANCED.add(Arrays.asList(modelId, cubeNumber, new ArrayList<>(commands)));
    }

    /** [modelId, cubeNumber, commands] per call, oldest first. */
    public static List<List<Object>> getEnhanced() {
        return new ArrayList<>(ENHANCED);
    }

    public static void openOpLogPage(IFormView view, Long modelId, Map<String, List<Map<String, Object>>> memberMap, LogPageParam param) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId(LOG_PAGE_FORM);
        show.setCustomParam("modelId", modelId);
        show.setCustomParam("memberMap", memberMap);
        show.setCustomParam("logPageParam", param);
        view.showForm(show);
    }

    public static class LogPageParam {

        private boolean newVersion;
        private Long datasetId;
        private Date startTime;

        public boolean isNewVersion() {
            return newVersion;
        }

        public void setNewVersion(boolean newVersion) {
            this.newVersion = newVersion;
        }

        public Long getDatasetId() {
            return datasetId;
        }

        public void setDatasetId(Long datasetId) {
            this.datasetId = datasetId;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }
    }
}
