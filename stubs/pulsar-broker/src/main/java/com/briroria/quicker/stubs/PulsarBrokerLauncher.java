/*
 * Test stand-in launcher for the real Pulsar broker (org.apache.pulsar:pulsar-broker 2.7.4): not part of any library
 * jar. It starts, in this JVM, ZooKeeper, one bookie and PulsarService, all on 127.0.0.1, prints
 * "READY pulsar://127.0.0.1:PORT" and stops on "stop" (or end of input) read from standard input.
 * Argument: the data folder (under target/).
 */
package com.briroria.quicker.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Optional;

import org.apache.bookkeeper.client.BookKeeperAdmin;
import org.apache.bookkeeper.conf.ServerConfiguration;
import org.apache.bookkeeper.proto.BookieServer;
import org.apache.commons.io.FileUtils;
import org.apache.pulsar.broker.PulsarService;
import org.apache.pulsar.broker.ServiceConfiguration;
import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.common.policies.data.ClusterData;
import org.apache.pulsar.common.policies.data.TenantInfo;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Starts ZooKeeper on a port the OS picks, then one bookie whose ledger metadata lives under
 * /ledgers in that ZooKeeper, then a broker with ensemble and quorum sizes of one so the single
 * bookie is enough. It registers cluster standalone, tenant public and namespace public/default
 * over the admin HTTP API before printing READY, and shuts down in reverse start order.
 */
public class PulsarBrokerLauncher {

  private static final String HOST = "127.0.0.1";

  public static void main(String[] args) throws Exception {
    File data = new File(args[0]);
    FileUtils.deleteDirectory(data);

    ZooKeeperServer zk = new ZooKeeperServer(new File(data, "zk"), new File(data, "zk"), 2000);
    ServerCnxnFactory zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress(HOST, 0), 100);
    zkFactory.startup(zk);
    String zkServers = HOST + ":" + zkFactory.getLocalPort();

    ServerConfiguration bkConf = new ServerConfiguration();
    bkConf.setMetadataServiceUri("zk+null://" + zkServers + "/ledgers");
    bkConf.setAdvertisedAddress(HOST);
    bkConf.setListeningInterface("lo");
    bkConf.setAllowLoopback(true);
    bkConf.setBookiePort(freePort());
    bkConf.setJournalDirName(new File(data, "bk").getPath());
    bkConf.setLedgerDirNames(new String[] {new File(data, "bk").getPath()});
    BookKeeperAdmin.initNewCluster(bkConf);
    BookieServer bookie = new BookieServer(bkConf);
    bookie.start();

    ServiceConfiguration conf = new ServiceConfiguration();
    conf.setClusterName("standalone");
    conf.setZookeeperServers(zkServers);
    conf.setConfigurationStoreServers(zkServers);
    conf.setBindAddress(HOST);
    conf.setAdvertisedAddress(HOST);
    conf.setBrokerServicePort(Optional.of(0));
    conf.setWebServicePort(Optional.of(0));
    conf.setManagedLedgerDefaultEnsembleSize(1);
    conf.setManagedLedgerDefaultWriteQuorum(1);
    conf.setManagedLedgerDefaultAckQuorum(1);
    conf.setDelayedDeliveryTickTimeMillis(100);
    PulsarService pulsar = new PulsarService(conf);
    pulsar.start();

    try (PulsarAdmin admin =
        PulsarAdmin.builder().serviceHttpUrl(pulsar.getWebServiceAddress()).build()) {
      admin
          .clusters()
          .createCluster(
              "standalone",
              new ClusterData(pulsar.getWebServiceAddress(), null, pulsar.getBrokerServiceUrl(), null));
      admin
          .tenants()
          .createTenant("public", new TenantInfo(Collections.emptySet(), Collections.singleton("standalone")));
      admin.namespaces().createNamespace("public/default");
    }
    System.out.println("READY " + pulsar.getBrokerServiceUrl());

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null && !"stop".equals(line.trim()); ) {}
    pulsar.close();
    bookie.shutdown();
    zkFactory.shutdown();
    zk.shutdown();
    System.exit(0);
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName(HOST))) {
      return socket.getLocalPort();
    }
  }
}
