package com.quadato.datamigration.migration;

import com.quadato.datamigration.share.service.DataMigrationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.migration.MigrationConfig;
import app.migration.SessionCallback;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Migration between two phones, each a run of the app in a JVM of its own ({@link SenderPhone},
 * {@link ReceiverPhone}, a Meizu) meeting on 127.0.0.1; the test is the user who reads the receiver's code and
 * types it on the sender. Ports 48004/48006 are fixed, so these tests run one after the other.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /** The receiver shows its code with the hotspot up; the user types it on the sender; they connect. */
    private static void meet(Phones.Phone receiver, Phones.Phone sender, int round) throws Exception {
        String[] ap = receiver.await("AP", round - 1, 150000).split(" ", 2);
        sender.tell("CODE " + ap[0]);
        sender.tell("AP " + ap[1]);
        assertEquals("the receiver's connect status (1: port 48006 taken, by another pair of phones on this machine?)",
                "0", receiver.await("STATUS", round - 1, 60000));
    }

    /** Connect with the code, exchange capabilities, offer the selected actions; the receiver's ack starts the share. */
    @Test
    public void receiverAcksTheOfferedActions() throws Exception {
        try (Phones.Phone receiver = new Phones.Phone(ReceiverPhone.class, "rounds=1");
             Phones.Phone sender = new Phones.Phone(SenderPhone.class, "send=260")) {
            meet(receiver, sender, 1);
            assertEquals("1 200", sender.await("END", 0, 90000));
            receiver.await("END", 0, 20000);
            assertEquals("[0]", sender.await("STATUS", 0, 0));
            assertEquals("RECEIVER-0001 1", sender.await("REMOTE", 0, 0));
            assertEquals("SENDER-0001 2", receiver.await("REMOTE", 0, 0));
            assertEquals(sender.await("OFFERED", 0, 0), String.join(" ", receiver.all("ADDED", 1)));
            assertEquals("200", receiver.await("SHARE", 0, 0));
        }
    }

    /**
     * Between two Meizu phones a picture (a file) and an app's folder on the storage (a tar stream) arrive intact;
     * the sender sees every action's items done; both sides record the connection and its actions.
     */
    @Test
    public void fileAndFolderArriveIntact() throws Exception {
        try (Phones.Phone receiver = new Phones.Phone(ReceiverPhone.class, "rounds=1", "dirs=DCIM,Android/data");
             Phones.Phone sender = new Phones.Phone(SenderPhone.class, "meizu=true", "send=518,257",
                     "pictures=300000", "app=true")) {
            meet(receiver, sender, 1);
            assertEquals("1 200", sender.await("END", 0, 90000));
            receiver.await("END", 0, 20000);
            List<String> sent = sender.all("FILE", 1);
            assertEquals(3, sent.size());
            assertTrue(receiver.all("FILE", 1).containsAll(sent));
            assertTrue(receiver.all("ACTION", 1).contains("518 4 1"));
            String offered = sender.await("OFFERED", 0, 0);
            assertEquals("[518 4 4 1, 257 4 4 1]", sender.all("ACTION", 1).toString());
            assertEquals("true " + offered, sender.await("ROWS", 0, 0));
            assertEquals("true " + offered, receiver.await("ROWS", 0, 0));
        }
    }

    /** A stopped migration continues with the unfinished actions only, and the rest arrives. */
    @Test
    public void resumeOffersOnlyTheRemainingItems() throws Exception {
        try (Phones.Phone receiver = new Phones.Phone(ReceiverPhone.class, "rounds=2", "dirs=DCIM");
             Phones.Phone sender = new Phones.Phone(SenderPhone.class, "rounds=2", "send=260,518",
                     "pictures=2000,500000000", "stop=true")) {
            meet(receiver, sender, 1);
            // Stop once the call log is restored, while the big picture is on its way.
            assertEquals("4", receiver.await("COMPLETE 260", 0, 60000));
            sender.tell("STOP now");
            assertEquals("1 483", sender.await("END", 0, 90000));
            receiver.await("END", 0, 20000);
            assertEquals("true 518", receiver.await("PENDING", 0, 0));
            meet(receiver, sender, 2);
            assertEquals("2 200", sender.await("END", 1, 90000));
            receiver.await("END", 1, 30000);
            assertEquals("true true", sender.await("CONTINUE", 0, 0));
            assertEquals("518 769", sender.await("OFFERED", 1, 0));
            assertEquals("[518, 769]", receiver.all("ADDED", 2).toString());
            assertTrue(receiver.all("FILE", 2).containsAll(sender.all("FILE", 1)));
        }
    }

    /** A receiver without room for a picture refuses it: the share ends in the no-space status, the pictures failed. */
    @Test
    public void receiverWithoutSpaceEndsInNoSpace() throws Exception {
        try (Phones.Phone receiver = new Phones.Phone(ReceiverPhone.class, "rounds=1", "free=100000", "dirs=DCIM");
             Phones.Phone sender = new Phones.Phone(SenderPhone.class, "send=518", "pictures=300000")) {
            meet(receiver, sender, 1);
            assertEquals("1 494", sender.await("END", 0, 90000));
            assertEquals("1 494", receiver.await("END", 0, 20000));
            assertEquals("[518 5 4 0]", sender.all("ACTION", 1).toString());
            assertTrue(receiver.all("ACTION", 1).contains("518 5 0"));
            assertTrue(receiver.all("FILE", 1).isEmpty());
        }
    }

    /** With no receiver answering on the joined network, the sender ends in the connect-failed status. */
    @Test
    public void absentReceiverEndsInConnectFailed() throws Exception {
        Phones.awaitFreePorts(120000);
        Host.install("SENDER-0001");
        MigrationConfig.getInstance(RuntimeEnvironment.getApplication()).setRole(0);
        DataMigrationService service = Robolectric.buildService(DataMigrationService.class).create().get();
        List<Integer> statuses = new ArrayList<>();
        service.addListener(new SessionCallback() {
            @Override
            public void onError(int status) {
                statuses.add(status);
            }
        });
        service.registerWifiReceiver(0);
        service.startClientSession();
        Phones.pump(500);
        service.onWifiReady();
        assertTrue("no status", Phones.pumpUntil(() -> !statuses.isEmpty(), 45000));
        assertEquals("[1]", statuses.toString());
        assertEquals(1, MigrationConfig.getInstance(RuntimeEnvironment.getApplication()).getStatus());
    }
}
