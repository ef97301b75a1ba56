/*
 * The host stand-in and the start: sets server.home, opens the database and runs the schemas,
 * creates the parts that the module descriptor (bmp-module.json) names, starts the services and
 * serves the controllers they register on http://127.0.0.1:<bmp.port>.
 */
package host;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.WritableDataObject;
import com.me.bmp.server.api.common.filter.BSPRestResponseFilter;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.onpremise.server.metrack.MEDMTracker;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.h2.tools.RunScript;
import org.json.JSONArray;
import org.json.JSONObject;

public class Host {
    private static final Logger LOGGER = Logger.getLogger(Host.class.getName());
    private static Host current;

    private final JSONObject descriptor;
    private final List<Service> services = new ArrayList<>();
    private final Map<String, List<Object>> parts = new LinkedHashMap<>();
    private final Map<String, DCQueueDataProcessor> queues = new LinkedHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "host-timer");
        thread.setDaemon(true);
        return thread;
    });
    private HttpServer server;

    private Host(JSONObject descriptor) {
        this.descriptor = descriptor;
    }

    public static Host current() {
        return current;
    }

    public static void main(String[] args) throws Exception {
        Host host = start(Integer.getInteger("bmp.port", 8383));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Stopping the host failed", e);
            }
        }));
        System.out.println("Host up on http://127.0.0.1:" + host.getPort() + "/");
        Thread.currentThread().join();
    }

    public static synchronized Host start(int port) throws Exception {
        System.setProperty("server.home", new File(System.getProperty("server.home", "server-home")).getAbsolutePath());
        new File(System.getProperty("server.home"), "db").mkdirs();
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            for (String schema : new String[]{"/framework-schema.sql", "/bmp-schema.sql"}) {
                try (InputStream in = Host.class.getResourceAsStream(schema)) {
                    RunScript.execute(connection, new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        }
        JSONObject descriptor;
        try (InputStream in = Host.class.getResourceAsStream("/bmp-module.json")) {
            descriptor = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Host host = new Host(descriptor);
        current = host;
        host.createParts();
        for (Service service : host.services) {
            service.create(new WritableDataObject());
        }
        for (Service service : host.services) {
            service.start();
        }
        host.serve(port);
        Db.update("UPDATE DCServerInfo SET SERVER_FQDN = ?, SERVER_PORT = ?", "127.0.0.1", host.getPort());
        return host;
    }

    private static Object newInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private void createParts() throws Exception {
        for (Object name : descriptor.optJSONArray("services", new JSONArray())) {
            services.add((Service) newInstance((String) name));
        }
        for (String role : new String[]{"customer_listeners", "addon_handlers"}) {
            List<Object> list = new ArrayList<>();
            for (Object name : descriptor.optJSONArray(role, new JSONArray())) {
                list.add(newInstance((String) name));
            }
            parts.put(role, list);
        }
        JSONObject queueProcessors = descriptor.optJSONObject("queue_processors", new JSONObject());
        for (String queue : queueProcessors.keySet()) {
            queues.put(queue, (DCQueueDataProcessor) newInstance(queueProcessors.getString(queue)));
        }
        for (Object entry : descriptor.optJSONArray("scheduled_tasks", new JSONArray())) {
            JSONObject task = (JSONObject) entry;
            SchedulerExecutionInterface executor = (SchedulerExecutionInterface) newInstance(task.getString("class"));
            long interval = task.getLong("interval_seconds");
            Db.update("MERGE INTO Schedule (SCHEDULE_NAME, INTERVAL_SECONDS) KEY (SCHEDULE_NAME) VALUES (?, ?)", task.getString("schedule_name"), interval);
            timer.scheduleWithFixedDelay(() -> runScheduledTask(executor, task.getString("schedule_name")), interval, interval, TimeUnit.SECONDS);
        }
    }

    private static void runScheduledTask(SchedulerExecutionInterface executor, String scheduleName) {
        try {
            Properties props = new Properties();
            props.setProperty("scheduleName", scheduleName);
            executor.executeTask(props);
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Scheduled task " + scheduleName + " failed", e);
        }
    }

    private void serve(int port) {
        ResourceConfig config = new ResourceConfig();
        config.registerClasses(new java.util.HashSet<>(JerseyControllerLoader.getInstance().getControllerClasses()));
        config.register(BSPRestResponseFilter.class);
        config.register(MapReader.class);
        config.register(ExceptionMappers.ApiExceptionMapper.class);
        config.register(ExceptionMappers.SyMExceptionMapper.class);
        config.register(ExceptionMappers.EmsApiExceptionMapper.class);
        server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/"), config);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The parts of one role that the descriptor names: customer_listeners or addon_handlers. */
    public List<Object> getParts(String role) {
        return parts.getOrDefault(role, List.of());
    }

    /** The queue stand-in: hands the data to the processor registered for the queue. */
    public void enqueue(String queue, Object data) {
        DCQueueData queueData = new DCQueueData();
        queueData.queueData = data;
        queues.get(queue).processData(queueData);
    }

    public void stop() throws Exception {
        for (Service service : services) {
            service.stop();
            service.destroy();
        }
        timer.shutdownNow();
        server.stop(0);
        current = null;
    }

    /** The tracking run: each tracker, made afresh, gives its properties, by tracker class name. */
    public Map<String, Properties> track() throws Exception {
        Map<String, Properties> properties = new LinkedHashMap<>();
        for (Object name : descriptor.optJSONArray("trackers", new JSONArray())) {
            properties.put((String) name, ((MEDMTracker) newInstance((String) name)).getTrackerProperties());
        }
        return properties;
    }
}
