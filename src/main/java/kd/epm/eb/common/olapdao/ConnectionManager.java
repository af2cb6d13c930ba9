/*
 * Builds and opens connections to the multidimensional (OLAP) web service, and checks whether such
 * a service is reachable. Server address, port and encrypted credentials come from a data source
 * record found by model or by model number. They are formatted into the service URL and passed to
 * the five-argument getConnection, which assembles the connection string, binds a sandbox taken
 * from the thread's OlapContext analysis context, and decrypts the credentials. The openConnection
 * methods and the model-based getConnection methods call Open before returning, while
 * getEmptyConnection and the string-based getConnection methods return unopened connections. The
 * single instance keeps no state of its own.
 */
package kd.epm.eb.common.olapdao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DataSourceUtils;
import kd.epm.eb.common.utils.EncryptUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 多维数据库连接
 *
 */
public class ConnectionManager {

    private static final Log log = LogFactory.getLog(ConnectionManager.class);

    /**
     * 静态内部类，实现延迟加载 .
     */

    private static class InnerClass {
        /**
         * Created when InnerClass is first touched, which is the first getInstance call; JVM class
         * initialization makes this creation happen once, even under concurrent calls.
         */
        private static final ConnectionManager instance = new ConnectionManager();
    }

    /**
     * 方法描述：获取实例 .
     *
     * @return 返回值：单例
     */
    public static ConnectionManager getInstance() {
        return InnerClass.instance;
    }

    /**
     * 构造函数，私有化.
     */
    private ConnectionManager() {
    }

    /**
     * 根据数据源打开连接
     *
     * @param ds         数据源
     * @param cubeNumber 多维账套
     */
    public OlapConnection openConnection(ShrekDataSource ds, String cubeNumber) {
        // Delegates with no read option, so slave reads are never permitted on this path.
        return openConnection(ds, cubeNumber, null);
    }

    /**
     * 根据数据源打开连接
     *
     * @param ds         数据源
     * @param cubeNumber 多维账套
     */
    public OlapConnection openConnection(ShrekDataSource ds, String cubeNumber, OlapReadOption olapReadOption) {
        OlapConnection conn = getConnection(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap", ds.getIp(), ds.getPort()), ds.getUsername(), ds.getPassword(), cubeNumber, olapReadOption);
        // Open is called here, so the caller receives a live connection and is responsible for
        // closing it.
        conn.Open();

        return conn;
    }

    /**
     * 获取连接
     *
     * @param modelNumber 模型编码
     * @param cubeNumber  多维账套
     */
    public OlapConnection getConnection(String modelNumber, String cubeNumber) {
        // Looks up the data source by model number, which throws KDBizException when no model
        // matches, and then opens the connection, so the result is already open.
        ShrekDataSource ds = getDataSource(modelNumber);
        return openConnection(ds, cubeNumber);
    }

    /**
     * 获取连接
     *
     * @param model    模型
     * @param dataset 数据集
     */
    public OlapConnection getConnection(Model model, Dataset dataset) {
        return getConnection(model, dataset, null);
    }

    public OlapConnection getConnection(Model model, Dataset dataset, OlapReadOption olapReadOption) {
        // The data source comes from the model; the cube number comes from the model when
        // isModelByEB is true, and the dataset is not read in that case.
        ShrekDataSource ds = getDataSource(model);
        String cubeNumber = model.isModelByEB() ? ShrekOlapUtils.getCubeNumber(model)
                : ShrekOlapUtils.getCubeNumber(dataset);

        // Like openConnection, the connection comes back open; the caller closes it.
        OlapConnection conn = getConnection(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap", ds.getIp(), ds.getPort()), ds.getUsername(), ds.getPassword(), cubeNumber, olapReadOption);
        conn.Open();
        return conn;
    }

    public OlapConnection getEmptyConnection(Model model) {
        // Passes a null cube number, so no initial catalog and no sandbox are set, and Open is not
        // called; the caller must open and close the connection.
        ShrekDataSource ds = getDataSource(model);

        return getConnection(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap", ds.getIp(), ds.getPort()), ds.getUsername(), ds.getPassword(), null, null);
    }

    /**
     * olap连接信息
     *
     * @param dataSource 地址
     * @param userName   用户名
     * @param password   密码
     * @param cubeNumber 多维账套
     */
    public OlapConnection getConnection(String dataSource, String userName, String password, String cubeNumber) {
        // Same as the five-argument form with no read option; the result is not opened.
        return getConnection(dataSource, userName, password, cubeNumber, null);
    }

    /**
     * olap连接信息
     *
     * @param dataSource 地址
     * @param userName   用户名
     * @param password   密码
     * @param cubeNumber 多维账套
     */
    public OlapConnection getConnection(String dataSource, String userName, String password, String cubeNumber, OlapReadOption olapReadOption) {
        // Every connection gets the same provider, the given service URL, a timeout of 10000 and
        // the language of the current Lang locale; the remaining settings depend on the read
        // option, the cube number and the thread context.
        OlapConnectionStringBuilder builder = new OlapConnectionStringBuilder();
        builder.setProvider("kingdee.olap.Shrek");
        builder.setDataSource(dataSource);
        builder.setTimeout(10000);
        builder.setLanguage(Lang.get().getLocale().getLanguage());
        // Slave reads are permitted only with a non-null option whose isFromSlaveRead is true, and
        // that getter also checks a parameter switch.
        if (olapReadOption != null && olapReadOption.isFromSlaveRead()) {
            // 允许从节点读取
            builder.setPermitSlaveRead(true);
        }
        // A null or blank cube number leaves the initial catalog unset, which gives a connection
        // that is not bound to any cube.
        if (StringUtils.isNotBlank(cubeNumber))
            builder.setInitialCatalog(cubeNumber);

        // Read from an inheritable thread-local, so this is whatever the current thread, or the
        // thread that created it, last set through OlapContext.
        AnalysisContext analysisContext = OlapContext.getAnalysisContext();
        // 沙盘属于立方体，未指定立方体的连接不绑定沙盘
        if (analysisContext != null && StringUtils.isNotBlank(cubeNumber)) {
            //测算沙盒唯一标识
            String sandboxName = "";

            //判断是否多选报表目录
            Map<Long, String> analysisCubeMap = analysisContext.getAnalysisCubeMap();
            // Picks the first entry, in the map's iteration order, whose key's decimal text occurs
            // anywhere inside the cube number; for example, key 1001 matches the cube number
            // "C1001" and yields that entry's sandbox name.
            for (Map.Entry<Long, String> entry : analysisCubeMap.entrySet()) {
                Long key = entry.getKey();
                if (cubeNumber.contains(String.valueOf(key))) {
                    sandboxName = entry.getValue();
                    break;
                }
            }

            //未多选报表目录情况
            if (StringUtils.isBlank(sandboxName)) {
                // Used when no key matched or the matched value was blank; the name is then
                // derived from the context's sequence.
                sandboxName = ShrekOlapUtils.getSandboxName(analysisContext.getSeq());
            }

            // The setter is looked up with getDeclaredMethod on the builder's own class, so it
            // must be declared there, and it is made accessible so that a non-public declaration
            // also works. If it is absent, a KDBizException asks for a newer client and server;
            // any other failure raises a KDBizException carrying the cube number, the sandbox name
            // and the cause message.
            try {
                Class<?> cls = builder.getClass();
                Method method = cls.getDeclaredMethod("setPersistentSandboxName", String.class);
                ReflectionUtils.makeAccessible(method);
                method.invoke(builder, sandboxName);
            } catch (NoSuchMethodException ex) {
                log.error("setPersistentSandboxName-NoSuchMethodException cubeNumber:" + cubeNumber + " sandboxName:" + sandboxName, ex);
                throw new KDBizException(ResManager.loadKDString("请升级多维数据库客户端及服务端版本到9.6.0及以上。", "BgmdShrekDao_4", "epm-eb-common", new Object[0]));
            } catch (Exception ex) {
                log.error("setPersistentSandboxName-error cubeNumber:" + cubeNumber + " sandboxName:" + sandboxName, ex);
                throw new KDBizException("setPersistentSandboxName  cubeNumber:" + cubeNumber + " sandboxName:" + sandboxName + " error:" + ex.getMessage());
            }
        }

        // The connection is created from the finished builder string, so every builder setting
        // must come before this point. The stored credentials are decrypted here, and the
        // connection is returned unopened.
        OlapConnection conn = new OlapConnection(builder.toString());
        conn.setUserName(EncryptUtils.aesDecrypt(userName));
        conn.setPassword(EncryptUtils.aesDecrypt(password));

        return conn;
    }

    /**
     * 尝试多维链接
     *
     * @param dataSource 地址
     * @param userName   用户名
     * @param password   密码
     * @return false：失败，true：成功
     */
    public boolean tryOlapConnect(String dataSource, String userName, String password) {
        // Success means the connection opened and a create-cube metadata command named
        // olapTestCube ran without error. Any exception during open or execution yields false, and
        // the connection is passed to ShrekOlapUtils.close in finally.
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setAction(CommandTypes.create);
        cmd.setName("olapTestCube");

        boolean isSuccess = true;
        OlapConnection conn = null;
        try {
            // A null cube number means no catalog and no sandbox are bound.
            conn = getConnection(dataSource, userName, password, null);
            conn.Open();
            new OlapCommand(conn, cmd).executeNonQuery();
        } catch (Exception e) {
            isSuccess = false;
        } finally {
            ShrekOlapUtils.close(conn);
        }
        return isSuccess;
    }

    /**
     * 尝试多维链接
     *
     * @param userName 用户名
     * @param password 密码
     * @return false：失败，true：成功
     */
    public boolean tryOlapConnect(String address, String port, String userName, String password) {
        // Asks the service's isReady endpoint instead of opening an OLAP connection. The result is
        // true only for an HTTP 200 whose trimmed body parses as true; Boolean.parseBoolean
        // ignores case, so "TRUE" counts, while anything else, including an empty body, gives
        // false.
        boolean isSuccess = false;
        String url = MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/dbmanage/isReady", address, port);
        HttpEntity httpEntity = null;
        // try-with-resources closes the client on every path, including failures.
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            // The connect, connection-request and socket timeouts are each 10000 milliseconds.
            RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(10000).setConnectTimeout(10000).setConnectionRequestTimeout(10000).build();
            post.setConfig(requestConfig);
            post.setHeader("Authorization", getBasicAuthorizationHeaderValue(userName, password));

            HttpResponse response = httpclient.execute(post);
            if (response.getStatusLine().getStatusCode() == 200) {
                httpEntity = response.getEntity();
                if (httpEntity != null) {

                    isSuccess = Boolean.parseBoolean(getData(httpEntity));
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a timeout, a credential decryption error or an I/O error, is
            // logged and leaves the result false.
            log.error("tryOlapConnect-error", ex);
        } finally {
            // consumeQuietly releases any unread entity content and does nothing when the entity
            // is still null.
            EntityUtils.consumeQuietly(httpEntity);
        }
        return isSuccess;
    }

    /**
     * Joins the decrypted user name and password with a colon, encodes the UTF-8 bytes in Base64
     * and prefixes "Basic "; for decrypted values a and b, the header is "Basic YTpi".
     */
    private String getBasicAuthorizationHeaderValue(String username, String password) throws Exception {
        final java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
        byte[] bytes = encoder.encode((EncryptUtils.aesDecrypt(username) + ":" + EncryptUtils.aesDecrypt(password)).getBytes(StandardCharsets.UTF_8));
        try {
            return "Basic " + new String(bytes, "UTF-8");
        } finally {
            // The encoded byte array is zero-filled after the string is built; the returned string
            // still holds the same text.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Reads the whole entity into memory through a BufferedHttpEntity, decodes it as UTF-8 and
     * trims surrounding whitespace, so a body of "true\n" becomes "true".
     */
    private String getData(HttpEntity httpEntity) throws Exception {
        String result;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            BufferedHttpEntity _httpEntity = new BufferedHttpEntity(httpEntity);
            _httpEntity.writeTo(baos);
            byte[] _bytes = baos.toByteArray();
            result = new String(_bytes, "UTF-8");
            result = StringUtils.trim(result);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * 获取多维账套数量
     *
     * @param dataSource 地址
     * @param userName   用户名
     * @param password   密码
     * @return 多维账套数量
     */
    public int getOlapConnectCount(String dataSource, String userName, String password) {
        // Unlike tryOlapConnect, exceptions from opening or counting propagate to the caller; the
        // connection is passed to ShrekOlapUtils.close in finally either way.
        OlapConnection conn = null;
        try {
            conn = getConnection(dataSource, userName, password, null);
            conn.Open();
            return FunctionCommandInfo.getCubeCount(conn);
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }

    /**
     * 获取多维数据库信息
     *
     * @param model 模型
     */
    public ShrekDataSource getDataSource(Model model) {

        // Reads the data source record through the cache by the model's data source id. A found
        // record must pass DataSourceUtils.verifyAccount for its id and account id, or a
        // KDBizException is thrown. A missing record is logged with the model's cube number and
        // data source id and also ends in a KDBizException, so null is never returned.
        String select = "id, number, name, serveraddress, port, username, password, accountid";
        QFilter filter = new QFilter("id", "=", model.getDataSourceId());

        DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache("epbs_datasource",
                select,
                new QFilter[]{filter});
        if (dataSource != null) {
            if (!DataSourceUtils.verifyAccount(dataSource.getLong("id"), dataSource.getString("accountid"))) {
                throw new KDBizException(ResManager.loadKDString("当前数据源不是该数据中心创建，请重新创建数据源。", "ConnectionManager_1", "epm-eb-common", new Object[0]));
            }
            return new ShrekDataSource(dataSource.getString("serveraddress"), dataSource.getString("port"), dataSource.getString("username"),
                    dataSource.getString("password"));
        }
        log.warn("error-datasource:" + model.getCubeNumber() + ",datasourceId=" + model.getDataSourceId());
        throw new KDBizException(ResManager.loadKDString("数据源不正确，请检查数据源连接是否正常或者切换过数据源是否有重启服务。", "ConnectionManager_0", "epm-eb-common", new Object[0]));
    }

    /**
     * 获取多维数据库信息
     *
     * @param modelNumber 模型编码
     */
    public ShrekDataSource getDataSource(String modelNumber) {
        // Loads the model by number without the cache and follows its datasource reference for the
        // address, port and credentials. If no model matches, a warning is logged and
        // KDBizException is thrown, so null is never returned.
        QFilter filter = new QFilter("number", "=", modelNumber);
        String select = "datasource.serveraddress, datasource.port, datasource.username, datasource.password";
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle("epm_model", select, new QFilter[]{filter});
        if (dataSource != null) {
            return new ShrekDataSource(dataSource.getString("datasource.serveraddress"), dataSource.getString("datasource.port"), dataSource.getString("datasource.username"),
                    dataSource.getString("datasource.password"));
        }
        log.warn("error-datasource:" + modelNumber);
        throw new KDBizException(ResManager.loadKDString("数据源不正确，请检查数据源连接是否正常或者切换过数据源是否有重启服务。", "ConnectionManager_0", "epm-eb-common", new Object[0]));
    }

}
