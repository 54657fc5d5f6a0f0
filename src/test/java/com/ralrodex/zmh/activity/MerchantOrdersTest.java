/*
 * Covers the merchant's order screen: listing the shop's paid orders, polling for new ones,
 * loading older pages, and printing labels on a Bluetooth printer found by discovery. Before each
 * test the shop is opened on the server, and the Bluetooth permissions, adapter state and GPS
 * provider are set. After each test any printer made by printerFound is switched off. The
 * printer's received labels and the last-printed marker in preferences show what was printed, and
 * how often.
 */
package com.ralrodex.zmh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import app.util.SharedPrefsUtils;
import standin.LabelPrinter;
import util.PrinterHelper;

@Config(qualifiers = "h800dp")
public class MerchantOrdersTest extends StandInTest {
    private static final String MERCHANT = "13000130000";
    private static final String CUSTOMER = "13000130001";
    private static final String PRINTER_MAC = "00:11:22:33:44:55";

    private LabelPrinter printer;

    @Before
    public void theShopAndItsRadio() throws Exception {
        server.openShop(MERCHANT, "1", 0.8, 0, 5);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void printerOff() {
        if (printer != null) {
            printer.switchOff();
        }
    }

    /**
     * Reads the arguments as alternating id and count, so goods("201", 1, "102", 1) gives {201=1,
     * 102=1} in the order given. An odd argument count throws at i + 1, and a wrong type throws
     * ClassCastException.
     */
    private static Map<String, Integer> goods(Object... idsAndCounts) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int i = 0; i < idsAndCounts.length; i += 2) {
            counts.put((String) idsAndCounts[i], (Integer) idsAndCounts[i + 1]);
        }
        return counts;
    }

    private MerchantOrdersActivity openOrders() throws InterruptedException {
        signedIn(MERCHANT);
        return start(MerchantOrdersActivity.class).get();
    }

    /** The radio finds a printer of this model: the phone pairs with it and connects. */
    private BluetoothDevice printerFound(MerchantOrdersActivity orders, String model) throws Exception {
        // Fixed address and name for the test printer; the model given to LabelPrinter decides
        // whether the screen accepts it.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(PRINTER_MAC);
        shadowOf(device).setName("B21-0042");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        printer = new LabelPrinter(model).switchOn(device);
        // Waits until the screen has started discovery, then announces the device as found. The
        // header must then show the pairing title before the device is reported bonded.
        waitUntil(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        orders.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        runFor(50);
        assertEquals("打印机配对中...", text(orders, R.id.header_title_txt));
        orders.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        return device;
    }

    @Test
    public void theShopsPaidOrdersAreListedNewestFirstAndANewOneComesOnTop() throws Exception {
        // Three orders are paid, but the list is expected to hold two, with the second order on
        // top and the first below it.
        String first = server.paidOrder(CUSTOMER, "", goods("101", 2));
        String second = server.paidOrder(CUSTOMER, "", goods("201", 1, "102", 1));
        server.paidOrder(CUSTOMER, "", goods("201", 3));
        MerchantOrdersActivity orders = openOrders();
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(second, text(list.findViewHolderForAdapterPosition(0).itemView, R.id.orderNoText));
        assertEquals("曼特宁 250g ×1", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.goodsText));
        assertEquals(first, text(list.findViewHolderForAdapterPosition(1).itemView, R.id.orderNoText));

        String third = server.paidOrder(CUSTOMER, "", goods("103", 1));
        // The new order must appear at the top with a count of 3. A further 1.5 s of polling must
        // leave 3 rows, so the order is not added twice.
        waitUntil(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(0) != null
                && third.equals(text(list.findViewHolderForAdapterPosition(0).itemView, R.id.orderNoText)));
        runFor(1500);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void loadingMoreAddsAnOlderPageOnceOnly() throws Exception {
        // 52 shipped orders: the first page holds 50, and scrolling to row 49 loads the other 2.
        // Two more seconds must add nothing.
        for (int i = 0; i < 52; i++) {
            server.ship(server.paidOrder(CUSTOMER, "", goods("101", 1)));
        }
        MerchantOrdersActivity orders = openOrders();
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 50);
        list.scrollToPosition(49);
        waitUntil(() -> list.getAdapter().getItemCount() == 52);

        runFor(2000);
        assertEquals(52, list.getAdapter().getItemCount());

        // the end reached again after polls, and a new order: none is listed twice
        list.scrollToPosition(0);
        runFor(600);
        list.scrollToPosition(51);
        runFor(2000);
        assertEquals(52, list.getAdapter().getItemCount());
        server.paidOrder(CUSTOMER, "", goods("101", 1));
        waitUntil(() -> list.getAdapter().getItemCount() == 53);
        runFor(1000);
        assertEquals(53, list.getAdapter().getItemCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void connectingPrintsEachUnitOnceAndThenOnlyWhatIsNew() throws Exception {
        // One order has two units of 101 with a note and the other has one unit of 102, so three
        // labels are expected, one for each unit.
        server.paidOrder(CUSTOMER, "少糖", goods("101", 2));
        server.paidOrder(CUSTOMER, "", goods("102", 1));
        MerchantOrdersActivity orders = openOrders();
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);

        printerFound(orders, "B21");
        // A connect state of 0 is read as connected.
        waitUntil(() -> PrinterHelper.getConnectState() == 0);
        waitUntil(() -> "连接成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(orders.getString(R.string.order), text(orders, R.id.header_title_txt));
        waitUntil(() -> printer.labels().size() == 3);
        // the logo (the asset zmh.jpg, a brown disc) at the label's top left
        int logo = BitmapFactory.decodeByteArray(printer.labels().get(0), 0, printer.labels().get(0).length).getPixel(40, 40);
        // The sum of the absolute channel differences from 0x8B, 0x45 and 0x13 must stay under 16.
        assertTrue(Math.abs(Color.red(logo) - 0x8B) + Math.abs(Color.green(logo) - 0x45) + Math.abs(Color.blue(logo) - 0x13) < 16);
        String secondOrder = server.goodsOrders(CUSTOMER).get(0).getString("orderCode");
        // goodsOrders(CUSTOMER).get(0) is taken as the newest order. The marker stored after
        // printing is its code followed by "//0".
        assertEquals(secondOrder + "//0", SharedPrefsUtils.getString("userInfo", "PrintLastOrder"));

        // a poll with nothing new prints nothing
        runFor(1500);
        assertEquals(3, printer.labels().size());

        String third = server.paidOrder(CUSTOMER, "", goods("103", 1));
        // One new order prints exactly one more label, moves the marker to that order and adds a
        // third row.
        waitUntil(() -> printer.labels().size() == 4);
        assertEquals(third + "//0", SharedPrefsUtils.getString("userInfo", "PrintLastOrder"));
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void aPrinterOfAnotherModelIsRefusedAndADisconnectScansAgain() throws Exception {
        MerchantOrdersActivity orders = openOrders();
        // a headset paired before any printer is found is left alone
        orders.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"))
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        runFor(50);
        // A D11 printer is found and bonded like the B21, but the screen shows a model toast and
        // never reaches connect state 0.
        BluetoothDevice device = printerFound(orders, "D11");
        waitUntil(() -> "不支持的机型".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PrinterHelper.getConnectState() == 0);

        // Discovery is cancelled first, so isDiscovering below can only be true if the disconnect
        // started a new scan.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        orders.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        runFor(50);
        assertEquals("正在搜索打印机...", text(orders, R.id.header_title_txt));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }
}
