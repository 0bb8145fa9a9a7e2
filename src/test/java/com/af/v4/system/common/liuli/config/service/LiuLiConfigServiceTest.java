/*
 * Runs the configuration service against a local LiuLiCloudServer that serves a copy of the
 * example userFilesCRUD file from a temporary folder. Each test calls start with a profile, which
 * builds a Spring context for application af-revenue and then points LiuLiUtil at the server's
 * URL; stop closes both. Under dev the service asks the cloud on every read and keeps nothing.
 * Under prod it keeps the config in RedisService and in the database reached through
 * RemoteLogicService, and reads from those once the cloud file is gone.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.liuli.cloud.LiuLiCloudServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 配置服务：经由流莉配置云端替身读取配置，生产环境的缓存和数据库
 */
class LiuLiConfigServiceTest {

    private static final String CONFIG = "userFilesCRUD";

    /**
     * The cache key is a prefix, then the application name, environment and config name joined by
     * underscores.
     */
    private static final String CACHE_KEY = "LiuLiConfigCache@af-revenue_prod_" + CONFIG;

    @TempDir
    Path folder;

    private LiuLiCloudServer cloud;

    private AnnotationConfigApplicationContext context;

    private LiuLiConfigService service;

    @BeforeEach
    void startCloud() throws IOException {
        Files.copy(Path.of("example/configs", CONFIG + ".json"), folder.resolve(CONFIG + ".json"));
        // Port 0 lets the system pick a free port, and getUrl reports the one chosen.
        cloud = new LiuLiCloudServer(0, folder);
    }

    @AfterEach
    void stop() {
        // Every test must assign context; otherwise closing it throws NullPointerException.
        context.close();
        cloud.stop();
    }

    private void start(String profile) {
        context = new AnnotationConfigApplicationContext();
        // The source is added first and before refresh, so these values override other property
        // sources when the beans read them.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Map.of("spring.application.name", "af-revenue", "spring.profiles.active", profile)));
        context.scan("com.af.v4");
        context.refresh();
        // The URL is set after refresh because the server's port is only known at run time.
        context.getBean(LiuLiUtil.class).updateCloudUrl(cloud.getUrl());
        service = context.getBean(LiuLiConfigService.class);
    }

    private void writeConfig(String text) throws IOException {
        Files.writeString(folder.resolve(CONFIG + ".json"), text);
    }

    private String keptInDatabase(String environment) {
        JSONObject params = new JSONObject().put("namespaceName", "af-revenue").put("environment", environment).put("configName", CONFIG);
        // Reads the stored content through the getLiuLiConfig logic; optString gives null when
        // nothing was stored.
        return context.getBean(RemoteLogicService.class).run("getLiuLiConfig", params.toString(), "inner")
                .parseResponseJson().getJSONObject("data").optString("content", null);
    }

    @Test
    void devAsksCloudEachTimeAndKeepsNothing() throws IOException {
        start("dev");
        assertTrue(service.get(CONFIG).getString("querySql").startsWith("SELECT \n\tf.f_userfiles_id AS"));
        // Reading version 2 after the rewrite shows that dev asks the cloud again instead of
        // reusing the first result.
        writeConfig("{\"type\": \"JSON\", \"content\": {\"version\": 2}}");
        assertEquals(2, service.get(CONFIG).getInt("version"));
        assertNull(context.getBean(RedisService.class).get("LiuLiConfigCache@af-revenue_dev_" + CONFIG));
        assertNull(keptInDatabase("dev"));
    }

    @Test
    void prodKeepsConfigInCacheThenDatabase() throws IOException {
        start("prod");
        RedisService redisService = context.getBean(RedisService.class);
        JSONObject config = service.get(CONFIG);
        assertTrue(config.has("querySql"));
        // The cache holds the very instance the service returned.
        assertSame(config, redisService.get(CACHE_KEY));
        assertTrue(config.similar(new JSONObject(keptInDatabase("prod"))));
        // 云端已没有这个配置，之后只能从缓存或数据库读到
        Files.delete(folder.resolve(CONFIG + ".json"));
        assertSame(config, service.get(CONFIG));
        // After removeCache the next read must come from the database, equal in content, and it is
        // then cached again.
        service.removeCache("af-revenue", "prod", CONFIG);
        assertNull(redisService.get(CACHE_KEY));
        assertTrue(config.similar(service.get(CONFIG)));
        assertNotNull(redisService.get(CACHE_KEY));
    }

    @Test
    void missingConfig() {
        start("prod");
        // Without the flag a missing config gives null; with true it throws ServiceException with
        // code 404.
        assertNull(service.get("noSuchConfig"));
        ServiceException e = assertThrows(ServiceException.class, () -> service.get("noSuchConfig", true));
        assertEquals(404, e.getCode());
    }

    @Test
    void nativeConfigIsNotPrecompiled() throws IOException {
        start("dev");
        JSONObject cloudContent = new JSONObject(Files.readString(folder.resolve(CONFIG + ".json"))).getJSONObject("content");
        // The native read must equal the content object stored in the cloud file, compared with
        // similar.
        assertTrue(cloudContent.similar(service.getNativeConfigByRequest(CONFIG)));
    }

    @Test
    void cloudUrlCanBeUpdated() {
        // Built without start, so the cloud URL is the configured default; assigning context keeps
        // stop working.
        context = new AnnotationConfigApplicationContext("com.af.v4");
        LiuLiUtil liuLiUtil = context.getBean(LiuLiUtil.class);
        assertEquals("http://config-cloud.example:31039", liuLiUtil.getCloudUrl());
        liuLiUtil.updateCloudUrl(cloud.getUrl());
        assertEquals(cloud.getUrl(), liuLiUtil.getCloudUrl());
    }
}
