/*
 * Starts the Spring Boot provider, which also loads every classpath spring-*.xml file as bean
 * definitions. Once the context is running, it turns on a Motan switcher and prints the configured
 * export.port property.
 */
package cyrelin.example.motan.provider.hbase;

import com.weibo.api.motan.util.MotanSwitcherUtil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ImportResource;

@ImportResource(locations = {"classpath*:spring-*.xml"})
@SpringBootApplication
public class MotanProviderHbaseApplication {
    public static void main(String[] args) {
        ConfigurableApplicationContext context= SpringApplication.run(MotanProviderHbaseApplication.class, args);
        // The switcher is set only after SpringApplication.run returns, so it changes nothing
        // while the beans are being created.
        MotanSwitcherUtil.setSwitcherValue("feature.configserver.heartbeat", true);
        System.out.println("Motan Provider Hbase Started. Port:"+context.getEnvironment().getProperty("export.port"));
    }
}
