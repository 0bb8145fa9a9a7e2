/*
 * Starts a LiuLiCloudServer over the config directory given in args[0] and a Spring context that
 * scans com.af.v4. It then points the LiuLiUtil bean at the server's URL, fetches the config named
 * by args[1] and prints it. When that config has a querySql key, it builds query and count SQL
 * from the optional condition JSON, sort field and sort order arguments. The server is stopped in
 * a finally block, even if the context work throws.
 */
package com.af.v4.system.common.liuli.example;

import com.af.v4.system.common.liuli.config.parser.curd.utils.SQLParserUtil;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.liuli.cloud.LiuLiCloudServer;

import java.nio.file.Path;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：启动流莉配置云端替身和扫描 com.af.v4 的 Spring 上下文，读取一个配置并生成查询SQL
 * 参数：配置目录 配置名 [查询条件JSON [排序字段 [排序方式]]]
 */
public class LiuLiExample {

    public static void main(String[] args) throws Exception {
        LiuLiCloudServer cloud = new LiuLiCloudServer(0, Path.of(args[0]));
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4")) {
            // This runs before the lookup on the next line, so the cloud URL is already set when
            // the config is fetched.
            context.getBean(LiuLiUtil.class).updateCloudUrl(cloud.getUrl());
            JSONObject config = context.getBean(LiuLiConfigService.class).get(args[1], true);
            System.out.println(config.toString(2));
            if (config.has("querySql")) {
                // A missing condition argument becomes an empty JSON object, and missing sort
                // arguments stay null.
                JSONObject queryFields = new JSONObject(args.length > 2 ? args[2] : "{}");
                String sortField = args.length > 3 ? args[3] : null;
                String sortOrder = args.length > 4 ? args[4] : null;
                JSONObject sql = new SQLParserUtil().getQuerySQL(config, queryFields, sortField, sortOrder);
                System.out.println(sql.getString("querySql"));
                System.out.println(sql.getString("countSql"));
            }
        } finally {
            cloud.stop();
        }
    }
}
