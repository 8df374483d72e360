// Stands in for the app's AWS cloud on 127.0.0.1: DynamoDB (JSON 1.0: DescribeTable, GetItem, Scan, UpdateItem,
// PutItem, DeleteItem), S3 GetObject from bucket "axisota" and the Cognito Identity guest credentials
// (GetId, GetCredentialsForIdentity) that AWSMobileClient fetches. Tables are kept in memory, seeded from
// stubs/cloud-data.json; S3 objects are the files in stubs/firmware. Request signatures are not checked.
package stubs.cloud;

import com.amazonaws.regions.RegionUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class CloudStandIn {

    /** The port of R.string.aws_endpoint (src/main/res/values/cloud.xml), which the app's clients use. */
    public static final int DEFAULT_PORT = 8765;

    private final Map<String, JSONObject> keys = new LinkedHashMap<>();
    private final Map<String, Map<String, JSONObject>> tables = new LinkedHashMap<>();
    private final File firmware;
    private final HttpServer server;
    private final String identityId = "us-east-1:" + UUID.randomUUID();

    public static CloudStandIn start() throws IOException {
        return start(DEFAULT_PORT);
    }

    /** Port 0 picks a free one; the app's clients only reach the stand-in on DEFAULT_PORT. */
    public static CloudStandIn start(int port) throws IOException {
        // Tests of other worktrees on this machine may hold the port for a while: wait for it, up to 3 minutes.
        for (long end = System.currentTimeMillis() + 180000; ; ) {
            try {
                return new CloudStandIn(new File("stubs"), port);
            } catch (JSONException e) {
                throw new IOException(e);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException i) {
                    throw e;
                }
            }
        }
    }

    private CloudStandIn(File dir, int port) throws IOException, JSONException {
        JSONObject data = new JSONObject(read(new File(dir, "cloud-data.json")));
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String table = it.next();
            keys.put(table, data.getJSONObject(table).getJSONObject("keys"));
            Map<String, JSONObject> rows = new LinkedHashMap<>();
            JSONArray items = data.getJSONObject(table).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) rows.put(keyOf(table, items.getJSONObject(i)), items.getJSONObject(i));
            tables.put(table, rows);
        }
        firmware = new File(dir, "firmware");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        pointCognitoHere();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The first item of the table whose attribute keyAttr is value, with S and N values as strings; null if none. */
    public synchronized Map<String, Object> getItem(String table, String keyAttr, String value) {
        for (Map<String, Object> item : items(table)) if (value.equals(item.get(keyAttr))) return item;
        return null;
    }

    public synchronized List<Map<String, Object>> items(String table) {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            for (JSONObject item : tables.get(table).values()) list.add(plainMap(item));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /**
     * AWSMobileClient builds its Cognito Identity clients from the region table alone. The SDK reads an override
     * table from this system property; setRegion keeps what follows the first "://" of a host name, so
     * "http://http://127.0.0.1:port" gives a plain-HTTP endpoint. The table then holds only us-east-1, the Region of
     * awsconfiguration.json. Re-read at once in case regions were loaded already.
     */
    private void pointCognitoHere() throws IOException {
        File regions = File.createTempFile("regions", ".xml");
        regions.deleteOnExit();
        Files.write(regions.toPath(), ("<XmlFile><Regions><Region><Name>us-east-1</Name><Domain>amazonaws.com</Domain>"
                + "<Endpoint><ServiceName>cognito-identity</ServiceName><Http>true</Http><Https>false</Https>"
                + "<Hostname>http://http://127.0.0.1:" + port() + "</Hostname></Endpoint></Region></Regions></XmlFile>")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath());
        RegionUtils.init();
    }

    private void handle(HttpExchange ex) throws IOException {
        String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
        try {
            if (target == null) {
                getObject(ex);
                return;
            }
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String op = target.substring(target.indexOf('.') + 1);
            if (target.startsWith("AWSCognitoIdentityService.")) {
                send(ex, 200, "application/x-amz-json-1.1", cognito(op).toString());
                return;
            }
            JSONObject res;
            synchronized (this) {
                res = dynamo(op, req);
            }
            send(ex, 200, "application/x-amz-json-1.0", res.toString());
        } catch (Fault f) {
            send(ex, 400, "application/x-amz-json-1.0", f.body.toString());
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private JSONObject cognito(String op) throws JSONException {
        JSONObject res = new JSONObject().put("IdentityId", identityId);
        if (op.equals("GetCredentialsForIdentity")) {
            res.put("Credentials", new JSONObject().put("AccessKeyId", "LOCALACCESSKEY").put("SecretKey", "local-secret")
                    .put("SessionToken", "local-session").put("Expiration", System.currentTimeMillis() / 1000 + 3600));
        }
        return res;
    }

    private JSONObject dynamo(String op, JSONObject req) throws JSONException, Fault {
        String table = req.getString("TableName");
        Map<String, JSONObject> rows = tables.get(table);
        if (rows == null) throw new Fault("com.amazonaws.dynamodb.v20120810#ResourceNotFoundException",
                "Requested resource not found: Table: " + table + " not found");
        JSONObject res = new JSONObject();
        switch (op) {
            case "DescribeTable":
                JSONArray schema = new JSONArray(), defs = new JSONArray();
                for (Iterator<String> it = keys.get(table).keys(); it.hasNext(); ) {
                    String name = it.next();
                    schema.put(new JSONObject().put("AttributeName", name).put("KeyType", schema.length() == 0 ? "HASH" : "RANGE"));
                    defs.put(new JSONObject().put("AttributeName", name).put("AttributeType", keys.get(table).getString(name)));
                }
                return res.put("Table", new JSONObject().put("TableName", table).put("TableStatus", "ACTIVE")
                        .put("KeySchema", schema).put("AttributeDefinitions", defs).put("ItemCount", rows.size()));
            case "GetItem":
                return res.putOpt("Item", rows.get(keyOf(table, req.getJSONObject("Key"))));
            case "PutItem":
                rows.put(keyOf(table, req.getJSONObject("Item")), req.getJSONObject("Item"));
                return res;
            case "DeleteItem":
                rows.remove(keyOf(table, req.getJSONObject("Key")));
                return res;
            case "UpdateItem": {
                // Legacy AttributeUpdates as DynamoDBMapper.save sends them (PUT, DELETE). The mapper sends Expected
                // only for version and auto-generated attributes, which the app's models do not have.
                String key = keyOf(table, req.getJSONObject("Key"));
                JSONObject item = new JSONObject((rows.containsKey(key) ? rows.get(key) : req.getJSONObject("Key")).toString());
                JSONObject updates = req.optJSONObject("AttributeUpdates");
                boolean put = false;
                for (Iterator<String> it = updates == null ? new JSONObject().keys() : updates.keys(); it.hasNext(); ) {
                    String name = it.next();
                    JSONObject update = updates.getJSONObject(name);
                    if (update.optString("Action", "PUT").equals("DELETE")) {
                        item.remove(name);
                    } else {
                        item.put(name, update.getJSONObject("Value"));
                        put = true;
                    }
                }
                // As in DynamoDB, only deletes on a missing item create nothing (the mapper then sends PutItem).
                if (!put && !rows.containsKey(key)) return res;
                rows.put(key, item);
                return req.optString("ReturnValues").equals("ALL_NEW") ? res.put("Attributes", item) : res;
            }
            case "Scan": {
                List<String> order = new ArrayList<>(rows.keySet());
                JSONObject startKey = req.optJSONObject("ExclusiveStartKey");
                int from = startKey == null ? 0 : order.indexOf(keyOf(table, startKey)) + 1;
                int to = (int) Math.min(order.size(), (long) from + req.optInt("Limit", Integer.MAX_VALUE));
                JSONArray page = new JSONArray();
                for (int i = from; i < to; i++) page.put(rows.get(order.get(i)));
                res.put("Items", page).put("Count", page.length()).put("ScannedCount", page.length());
                if (to < order.size()) {
                    JSONObject last = new JSONObject();
                    for (Iterator<String> it = keys.get(table).keys(); it.hasNext(); ) {
                        String name = it.next();
                        last.put(name, page.getJSONObject(page.length() - 1).get(name));
                    }
                    res.put("LastEvaluatedKey", last);
                }
                return res;
            }
            default:
                throw new Fault("com.amazon.coral.service#UnknownOperationException", null);
        }
    }

    private void getObject(HttpExchange ex) throws IOException, NoSuchAlgorithmException {
        String path = ex.getRequestURI().getPath();
        File file = new File(firmware, path.substring(path.indexOf('/', 1) + 1));
        if (!path.startsWith("/axisota/") || !file.isFile()) {
            send(ex, 404, "application/xml", s3Error("NoSuchKey", "The specified key does not exist."));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("ETag", "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body)) + "\"");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(ex, 200, "application/octet-stream", body);
            return;
        }
        // TransferUtility resumes into an existing file with "bytes=<its length>-".
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int first = Integer.parseInt(bounds[0]);
        int last = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
        if (first >= body.length) {
            send(ex, 416, "application/xml", s3Error("InvalidRange", "The requested range is not satisfiable"));
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
        send(ex, 206, "application/octet-stream", Arrays.copyOfRange(body, first, last + 1));
    }

    private static String s3Error(String code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>";
    }

    private String keyOf(String table, JSONObject item) throws JSONException {
        StringBuilder key = new StringBuilder();
        for (Iterator<String> it = keys.get(table).keys(); it.hasNext(); ) key.append(item.get(it.next())).append('\n');
        return key.toString();
    }

    private static Map<String, Object> plainMap(JSONObject item) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> it = item.keys(); it.hasNext(); ) {
            String name = it.next();
            map.put(name, plain(item.getJSONObject(name)));
        }
        return map;
    }

    private static Object plain(JSONObject value) throws JSONException {
        String type = value.keys().next();
        if (type.equals("NULL")) return null;
        if (type.equals("M")) return plainMap(value.getJSONObject(type));
        if (!(value.get(type) instanceof JSONArray)) return value.get(type);
        JSONArray array = value.getJSONArray(type);
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(type.equals("L") ? plain(array.getJSONObject(i)) : array.get(i));
        return list;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A DynamoDB error answer: HTTP 400 with its JSON body. */
    private static class Fault extends Exception {
        final JSONObject body;

        Fault(String type, String message) throws JSONException {
            body = new JSONObject().put("__type", type).putOpt("message", message);
        }
    }
}
