/*
 * Upgrades a gateway's firmware over the local Wi-Fi network. Three seconds after start it
 * broadcasts a scan datagram and waits for the reply whose remark matches the device's stored MAC.
 * It then shows that reply's version and enables the upgrade button when the version is below a
 * fixed code. Tapping the button loads the firmware asset and sends the gateway an upgrade command
 * naming this phone's address and TCP port 3232. A background thread listens on that port, streams
 * a length header, the firmware and a checksum to the connecting gateway, and relays its JSON
 * progress reports to a dialog through a Handler until it reports 100.
 */
package com.gartalin.smartcur.main.DeviceList;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.smartcur.model.Device;
import com.gartalin.smartcur.model.Device_Table;
import com.gartalin.smartcur.weight.ProgressFragment;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.telink.util.ArraysUtils;

import es.dmoral.toasty.Toasty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class HubOtaActivity extends AppCompatActivity {


  /**
   * Message codes for handler: REGISTSOCKET starts the network work off the main thread, and the
   * others update the screen from results posted by that work.
   */
  private static final int REGISTSOCKET = 1;//注册UDP端口
  private static final int CHECKVISION = 2;//检查网关升级
  private static final int SHOWPROGRESS = 3;//显示网关进度
  private static final int UPDATEFINISH = 4;//显示网关升级完成
  @BindView(R.id.quite)
  ImageView quite;
  @BindView(R.id.setting)
  TextView setting;
  @BindView(R.id.deviceNameTx)
  TextView deviceNameTx;
  @BindView(R.id.tx_version)
  TextView txVersion;
  @BindView(R.id.progress)
  ProgressBar progressBar;
  @BindView(R.id.upgrade_btn)
  TextView upgradeBtn;
  @BindView(R.id.upgrade_card_btn)
  CardView upgradeCardBtn;

  private ProgressFragment progressFragment;
  private InetAddress inetAddress, broadcastAddress;
  private WifiManager wifiManager;
  private String ip;
  PrintStream pw;
  private String deviceCode;
  @SuppressLint("HandlerLeak")
  Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case REGISTSOCKET:
          // Runs the whole network sequence on one io thread, and each call blocks, so the TCP
          // server is opened only after the UDP wait for a matching reply has ended.
          Observable.just(1).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Integer integer) {
              connectServerWithUDPSocket();
              ReceiveUDPServerSocketData();
              // onDestroy closes the UDP socket; no firmware server is opened after that.
              if (!UDPSocket.isClosed()) {
                ReceiveTCPServerSocketData();
              }
            }
          });
          break;
        case CHECKVISION:
          String version = (String) msg.obj;
          checkForUpdateUI(version);
          break;
        case SHOWPROGRESS:
          String progress = (String) msg.obj;
          // The progress value arrives as a decimal string taken from the gateway's JSON, and
          // parseInt throws on anything else.
          progressFragment.setProgress(Integer.parseInt(progress));
          break;
        case UPDATEFINISH:
          // progressFragment exists only after the upgrade button has been tapped.
          if (progressFragment != null) {
            progressFragment.dismiss();
            Toasty.success(HubOtaActivity.this, getString(R.string.hubupdatesuccess)).show();
            finish();
          }
      }
    }
  };
  private String udpScan, udpStart;
  private String device_mac;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_hub_ota);
    ButterKnife.bind(this);
    // The gateway id passed to start(); it is used with the signed-in user's email to find the
    // gateway's MAC in the local database.
    deviceCode = getIntent().getStringExtra("deviceCode");
    wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // Turns Wi-Fi on if it is off. The address read next is 0 until a connection exists, which
    // intToIp renders as 0.0.0.0.
    if (!wifiManager.isWifiEnabled()) {
      wifiManager.setWifiEnabled(true);
    }
    WifiInfo wifiinfo = wifiManager.getConnectionInfo();//获取当前wifi连接信息
    int ipAddress = wifiinfo.getIpAddress();
    Log.e("onCreate", "onCreate: " + ipAddress);
    // initData builds the upgrade command from ip, so ip must be set before initData runs.
    ip = intToIp(ipAddress);
    try {
      broadcastAddress = getBroadcastAddress();
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    initData();
    // onDestroy removes this delayed message if the screen closes before the three seconds pass.
    handler.sendEmptyMessageDelayed(REGISTSOCKET, 3000);
    upgradeBtn.setText(R.string.checkersion);
    // The button stays disabled and grey until checkForUpdateUI receives a version.
    upgradeBtn.setEnabled(false);
    upgradeCardBtn.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.darker_gray));

  }

  private void initData() {
    udpScan = "{\"scan\":\"AntHeroGw\"}";
    // Upgrade command telling the gateway which address and port to connect to for the firmware;
    // 3232 is the port ReceiveTCPServerSocketData listens on.
    udpStart = String.format("{\"upgrade\":{\"user\":\"admin\",\"passwd\":\"123456\",\"ip\":\"%s\",\"port\":3232}}", ip);
    Log.e("initData", "initData: " + udpStart);
    // Finds the row by the current user's email and deviceCode; its device_mac is what scan
    // replies are matched against.
    Device device = SQLite.select().from(Device.class).where(Device_Table.user_email.eq(GlobalCache.getInstance().getUser().email))
      .and(Device_Table.did.eq(deviceCode))
      .querySingle();
    device_mac = device.device_mac;
  }

  /**
   * Android stores the IPv4 address with its first octet in the low byte, so bytes are read from
   * low to high; for example, 0x1701A8C0 gives 192.168.1.23.
   */
  private String intToIp(int i) {

    return (i & 0xFF) + "." +
      ((i >> 8) & 0xFF) + "." +
      ((i >> 16) & 0xFF) + "." +
      (i >> 24 & 0xFF);
  }

  @OnClick({R.id.upgrade_btn, R.id.quite})
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.upgrade_btn:
        try {
          progressFragment = new ProgressFragment();
          progressFragment.show(getSupportFragmentManager(), "");
          // The image is loaded before the command is sent because ReceiveTCPServerSocketData
          // reads firmware once the gateway connects.
          InputStream inputStream = HubOtaActivity.this.getAssets().open("ota114.bin");//文件名
          ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
          byte[] buff = new byte[1024]; //buff用于存放循环读取的临时数据
          int rc = 0;
          // Copies the asset in 1024-byte chunks until read reports no more data, so the whole
          // file ends up in one array whatever its size.
          while ((rc = inputStream.read(buff, 0, 1024)) > 0) {
            swapStream.write(buff, 0, rc);
          }
          firmware = swapStream.toByteArray(); //firmware为转换之后的结果
          inputStream.read(firmware);
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        Log.e("onClick", "onClick: " + firmware.length);
        byte[] data = udpStart.getBytes();
        // Sent directly to the gateway's address, learned from its scan reply, on port 55550, the
        // same port the scan used.
        DatagramPacket packet = new DatagramPacket(data, data.length, inetAddress, 55550);
        try {
          UDPSocket.send(packet);
        } catch (IOException e) {
          e.printStackTrace();
        }
        break;
      default:
        finish();
        break;
    }
  }

  byte[] firmware;
  DatagramSocket UDPSocket;

  /**
   * Binds local UDP port 55560 and broadcasts the scan four times, 200 ms apart, so one lost
   * datagram does not leave the gateway undiscovered. Replies arrive on this same socket and are
   * read by ReceiveUDPServerSocketData.
   */
  protected void connectServerWithUDPSocket() {
    try {

      UDPSocket = new DatagramSocket(55560);
      byte[] data = udpScan.getBytes();
      DatagramPacket packet = new DatagramPacket(data, data.length, broadcastAddress, 55550);
      UDPSocket.send(packet);
      sleep();
      UDPSocket.send(packet);
      sleep();
      UDPSocket.send(packet);
      sleep();
      UDPSocket.send(packet);

    } catch (SocketException e) {
      e.printStackTrace();
    } catch (UnknownHostException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  void sleep() {
    try {
      Thread.sleep(200);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Connects to port 3232 at this phone's own address, sends a fixed greeting and logs the reply
   * bytes as hex, logging any exception instead.
   */
  private void TCPClientSocketData() {
    try {
      Socket socket = new Socket(ip, 3232);
      OutputStream outputStream = socket.getOutputStream();
      InputStream inputStream = socket.getInputStream();
      byte[] sendData = "Hello, I am client".getBytes(Charset.forName("UTF-8"));
      outputStream.write(sendData, 0, sendData.length);
      outputStream.flush();

      byte[] buf = new byte[1024];
      int len = inputStream.read(buf);
      String result = new String(buf, 0, len, Charset.forName("UTF-8"));
      Log.e("TCPClientSocketData", "TCPClientSocketData: " + ArraysUtils.bytesToHexString(buf, "."));
    } catch (Exception e) {
      Log.e("TCPClientSocketData", "TCPClientSocketData: " + e);
    }

  }

  ServerSocket serverSocket = null;

  /**
   * Serves the firmware to the first gateway that connects. accept blocks until the gateway dials
   * in after the upgrade command; the data then goes out as header, image and checksum, in that
   * order, and the replies are parsed as progress reports.
   */
  private void ReceiveTCPServerSocketData() {
    Socket socket = null;
    try {
      serverSocket = new ServerSocket(3232);
      socket = serverSocket.accept();
      InputStream inputStream = socket.getInputStream();
      OutputStream outputStream = socket.getOutputStream();
      // This autoflushing stream is the one Tcpsend writes through, so pw must be set before any
      // Tcpsend call.
      pw = new PrintStream(outputStream, true);

      // 8 zero bytes followed by the firmware length, low byte first
      byte[] sendDatalength = {0, 0, 0, 0, 0, 0, 0, 0,
        (byte) (firmware.length & 0xFF),
        (byte) ((firmware.length >> 8) & 0XFF),
        (byte) ((firmware.length >> 16) & 0xFF),
        (byte) ((firmware.length >> 24) & 0xFF)};
      // For a 70000-byte image, the last four header bytes are 0x70, 0x11, 0x01 and 0x00.
      Tcpsend(sendDatalength);
      // byte sum of the firmware as checksum, low byte first
      int sum = 0;
      for (int i = 0; i < firmware.length; i++) {
        // Masking makes each byte count as 0 to 255 instead of a negative value; the int sum wraps
        // on overflow, and the four bytes sent below carry its low 32 bits.
        sum += firmware[i] & 0xFF;
      }
      // For example, bytes 0xFF and 0x01 sum to 256, which is sent as 0x00, 0x01, 0x00, 0x00.
      byte[] sendDatasum = new byte[]{
        (byte) sum, (byte) ((sum >>> 8) & 0xFF),
        (byte) ((sum >>> 16) & 0xFF),
        (byte) ((sum >>> 24) & 0xFF)
      };
      Log.e("ReceiveTCPServerS", "ReceiveTCPServerSocketData: " + sum);
      Log.e("ReceiveTCPServerS", "ReceiveTCPServerSocketData: " + sendDatasum[0]);
      Log.e("ReceiveTCPServerS", "ReceiveTCPServerSocketData: " + sendDatasum[1]);
      Log.e("ReceiveTCPServerS", "ReceiveTCPServerSocketData: " + sendDatasum[2]);
      Log.e("ReceiveTCPServerS", "ReceiveTCPServerSocketData: " + sendDatasum[3]);


      Tcpsend(firmware);
      Tcpsend(sendDatasum);

      byte[] buffer = new byte[4096];
      int temp = 0;
      StringBuilder pending = new StringBuilder();
      boolean finished = false;
      // read returns -1 when the gateway closes the connection, which ends the loop just as
      // finished does.
      while (!finished && (temp = inputStream.read(buffer)) > 0) {
        Log.e("ReceiveTCP", "ReceiveTCPServerSocketData: " + new String(buffer, 0, temp));
        // TCP can split or join the gateway's JSON replies, so the text is buffered and only
        // complete objects are cut off the front.
        pending.append(new String(buffer, 0, temp));
        int end;
        // For example, pending {"progress":"5"}{"pro gives end 16; the first object is parsed and
        // {"pro is kept for the next read.
        while ((end = jsonObjectEnd(pending)) > 0) {
        String string = pending.substring(0, end);
        pending.delete(0, end);
        JSONObject jsonObject = new JSONObject(string);
        String progress = jsonObject.getString("progress");
        Message message = Message.obtain();
        message.what = SHOWPROGRESS;
        message.obj = progress;
        handler.sendMessage(Message.obtain(message));
        if (progress.equals("100")) {
          Message msg = Message.obtain();
          msg.what = UPDATEFINISH;
          handler.sendMessage(msg);
          finished = true;
          // Leaves the parsing loop; finished also stops the outer read loop, so finally then
          // closes both sockets.
          break;
        }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      // The server socket is closed as well, so port 3232 is freed after a single transfer.
      if (serverSocket != null) {
        try {
          serverSocket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

  }

  /**
   * Returns the index just past the closing brace of the first complete top-level JSON object in
   * text, or -1 if none is complete yet. Braces inside string literals are ignored, and a
   * backslash inside a string skips the next character, so an escaped quote does not end the
   * string.
   */
  private static int jsonObjectEnd(CharSequence text) {
    int depth = 0;
    boolean inString = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (inString) {
        if (c == '\\') {
          i++;
        } else if (c == '"') {
          inString = false;
        }
      } else if (c == '"') {
        inString = true;
      } else if (c == '{') {
        depth++;
      } else if (c == '}' && --depth == 0) {
        return i + 1;
      }
    }
    return -1;
  }

  /**
   * Writes the whole array and flushes, so each part goes out before the next one is prepared.
   */
  public void Tcpsend(byte[] msg) {
    pw.write(msg, 0, msg.length);
    pw.flush();
  }

  /**
   * Returns a new array holding byte_1 followed by byte_2; for example, lengths 12 and 4 give a
   * result of length 16.
   */
  public static byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
    byte[] byte_3 = new byte[byte_1.length + byte_2.length];
    System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
    System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
    return byte_3;
  }

  /**
   * Blocks on the socket opened by connectServerWithUDPSocket until a scan reply arrives whose
   * dev_info.remark equals device_mac, ignoring case; replies from other gateways are skipped. A
   * reply that is not JSON or lacks dev_info throws JSONException and ends the wait without a
   * match.
   */
  public void ReceiveUDPServerSocketData() {
    String version = "";
    try {
      byte[] data = new byte[4096];
      DatagramPacket packet = new DatagramPacket(data, data.length);
      boolean matched = false;
      while (!matched) {
      // receive shrinks the packet length to the size of the last datagram, so the length is reset
      // before each wait to accept up to 4096 bytes again.
      packet.setLength(data.length);
      UDPSocket.receive(packet);
      String udpData = new String(packet.getData(), packet.getOffset(), packet.getLength());
      Log.e("ReceiveUDP", "the number of reveived Socket is  :udpData:" + udpData);
      JSONObject jsonObject = new JSONObject(udpData);
      if (null != jsonObject.getJSONObject("dev_info")) {

        String mac = jsonObject.getJSONObject("dev_info").getString("remark");
        if (mac.equalsIgnoreCase(device_mac)) {
          matched = true;
          version = jsonObject.getJSONObject("dev_info").getString("version");
          Message message = Message.obtain();
          message.what = CHECKVISION;
          message.obj = version;
          handler.sendMessage(message);
          try {
            // This is the gateway address onClick later sends the upgrade command to.
            inetAddress = InetAddress.getByName(jsonObject.getJSONObject("dev_info").getString("ip"));
          } catch (UnknownHostException e) {
            e.printStackTrace();
          }
        }
      }
      }

    } catch (SocketException e1) {
      e1.printStackTrace();
    } catch (IOException e1) {
      e1.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Closing the UDP socket makes a blocked receive throw, which ends the io thread's wait;
    // closing the server socket does the same for a pending accept.
    handler.removeMessages(REGISTSOCKET);
    if (UDPSocket != null && !UDPSocket.isClosed()) {
      UDPSocket.close();
    }
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * deviceCode must match a saved device's did for the current user, because initData looks up the
   * MAC with it.
   */
  public static void start(Context context ,String deviceCode) {
    Intent starter = new Intent(context, HubOtaActivity.class);
    starter.putExtra("deviceCode",deviceCode);
    context.startActivity(starter);
  }

  /**
   * A reported version whose digits, with the dots removed, form an integer below this value is
   * offered the upgrade.
   */
  private static final int LAST_BLE_MODULE_VERSION_CODE = 222;

  /**
   * Replaces the spinner with the reported version and either enables the upgrade button or shows
   * it disabled and grey as already the latest.
   */
  void checkForUpdateUI(String currentVersionName) {
    txVersion.setVisibility(View.VISIBLE);
    txVersion.setText(String.format(getString(R.string.curversion), currentVersionName));
    progressBar.setVisibility(View.GONE);
    if (needUpdate(currentVersionName)) {
      upgradeBtn.setText(R.string.update);
      upgradeBtn.setEnabled(true);
      upgradeCardBtn.setCardBackgroundColor(ContextCompat.getColor(this, R.color.mainback));
    } else {
      upgradeBtn.setText(R.string.prompt_the_latest_version);
      upgradeBtn.setEnabled(false);
      upgradeCardBtn.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.darker_gray));

    }
  }

  private boolean needUpdate(String currentVersionName) {

    // For example, 2.1.9 becomes 219, and 222 - 219 > 0, so an update is offered; 2.2.2 gives 0,
    // so it is not. Text containing non-digits makes Integer.valueOf throw.
    String replace = currentVersionName.replace(".", "");
    int currentVersionCode = Integer.valueOf(replace);
    Log.e("needUpdate", "needUpdate: " + currentVersionCode);
    return (LAST_BLE_MODULE_VERSION_CODE - currentVersionCode) > 0;
  }

  private InetAddress getBroadcastAddress() throws UnknownHostException {
    DhcpInfo dhcp = wifiManager.getDhcpInfo();
    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
    byte[] quads = new byte[4];
    for (int k = 0; k < 4; k++)
      quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
    // If the system property smartcur.hub.broadcast is set, its value replaces the computed
    // address.
    return InetAddress.getByName(System.getProperty("smartcur.hub.broadcast", InetAddress.getByAddress(quads).getHostAddress()));
  }
}
