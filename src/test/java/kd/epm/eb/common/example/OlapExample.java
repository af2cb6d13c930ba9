/*
 * Runs on its own with main. It starts an OLAP server, writes a three-dimension model into
 * platform data through ModelFixture, creates the cube named after the dataset, writes four
 * Revenue and Cost cells for North and South, and prints the values read back, including Group.
 * The finally block stops the server whatever happens before it.
 */
package kd.epm.eb.common.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.server.OlapServer;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * The README example: a small model put into the platform's data, its cube on an OLAP server at 127.0.0.1 on a port
 * the server picks, a few cells written through BgmdShrekDao.save and read back through BgmdShrekDao.read, where the
 * parent entity Group is the sum of North and South.
 */
public class OlapExample {

    public static void main(String[] args) {
        // Port 0 lets the server choose a port. Every later step takes it from server.getPort().
        OlapServer server = OlapServer.start(0);
        try {
            ModelFixture f = new ModelFixture(ApplicationTypeEnum.BG);
            f.dimension("Account", "AC");
            f.dimension("Entity", "EN");
            f.dimension("Metric", "MT");
            f.member("Account", "Account", null);
            f.member("Account", "Revenue", "Account");
            f.member("Account", "Cost", "Account");
            f.member("Entity", "Group", null);
            f.member("Entity", "North", "Group");
            f.member("Entity", "South", "Group");
            f.member("Metric", "Amount", null);
            f.memberSet("Metric", "Amount", "datatype", MetricDataTypeEnum.CURRENCY.getIndex());
            // The dataset belongs to a new business model and covers the same three dimensions the
            // cube is created with below.
            long datasetId = f.dataset("DS", f.businessModel("BM"), "Account", "Entity", "Metric");
            // Points the model's data source at the port this server is listening on.
            f.dataSource(server.getPort());

            // The cache is built only after all model data has been written.
            IModelCacheHelper cache = ModelCacheContext.getOrCreate(f.modelId);
            // The cube number is derived from the dataset. The same name is used to create the
            // cube, to write to it and to read from it.
            String cube = ShrekOlapUtils.getCubeNumber(cache.getDataSet(datasetId));
            f.cube(server.getPort(), cube, "Account", "Entity", "Metric");
            System.out.println("OLAP server at 127.0.0.1:" + server.getPort() + ", cube " + cube);

            // the writer finds a cell's metric among its members: numbers of an amount metric stay numbers
            try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(cache, cube, Arrays.asList("Account", "Entity", "Metric"),
                    Collections.<FixMember>emptyList())) {
                writer.addValue(cell("Revenue", "North", "120.50"), null);
                writer.addValue(cell("Revenue", "South", "80"), null);
                writer.addValue(cell("Cost", "North", "45.25"), null);
                writer.addValue(cell("Cost", "South", "30"), null);
            }

            // LinkedHashMap and LinkedHashSet keep the insertion order of the read range. Group is
            // never written, so its values come from North plus South: Revenue 120.50 + 80 =
            // 200.50, and Cost 45.25 + 30 = 75.25.
            Map<String, Set<String>> range = new LinkedHashMap<>();
            range.put("Account", new LinkedHashSet<>(Arrays.asList("Revenue", "Cost")));
            range.put("Entity", new LinkedHashSet<>(Arrays.asList("North", "South", "Group")));
            range.put("Metric", Collections.singleton("Amount"));
            // The read is grouped by Account and Entity. Each row holds the value in row[0],
            // followed by the Account and the Entity member.
            try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(cache.getModelobj(), cube, range, Arrays.asList("Account", "Entity"), null)) {
                while (reader.hasNext()) {
                    Object[] row = reader.next();
                    // toPlainString prints the BigDecimal without exponent notation.
                    System.out.println(row[1] + " / " + row[2] + " = " + ((BigDecimal) row[0]).toPlainString());
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Every cell sets Metric to Amount, the only Metric member, beside the given Account and
     * Entity.
     */
    private static BGCell cell(String account, String entity, String value) {
        Map<String, String> members = new HashMap<>();
        members.put("Account", account);
        members.put("Entity", entity);
        members.put("Metric", "Amount");
        return new BGCell(members, new BigDecimal(value));
    }
}
