/*
 * Holds the single HbaseTool the service uses. After Spring injects the ZooKeeper quorum and znode
 * parent, init builds the tool from them and the processor count, and destroy closes it at
 * shutdown.
 */
package cyrelin.example.motan.provider.hbase.util;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import cyrelin.toolkit.hbase.util.HbaseTool;

@Component
public class HbaseUtil {
    HbaseTool hbaseTool;
    @Value("${hbase.zookeeper.quorum}")
    String hbaseZookeeperQuorum;
    @Value("${zookeeper.znode.parent}")
    String zookeeperZnodeParent;
    @PostConstruct
    private void init(){
        // This runs after the @Value fields are set, which the constructor arguments depend on.
        hbaseTool =  new HbaseTool(hbaseZookeeperQuorum
            ,zookeeperZnodeParent
            ,Runtime.getRuntime().availableProcessors());
    }
    @PreDestroy
    private void destroy() throws IOException {
        hbaseTool.close();
    }

    public HbaseTool getHbaseTool() {
        return hbaseTool;
    }
}
