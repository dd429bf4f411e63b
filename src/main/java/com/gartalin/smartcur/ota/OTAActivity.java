/*
 * Runs a firmware update over Bluetooth LE for the current device and shows the version the device
 * reports. A click on the update button loads a bundled firmware asset into a queue of packets.
 * The Handler and the write callback then drive a chain: a PREPARE write, a START write, one write
 * per queued packet, and a final END packet with a checksum. Each write posts the next message
 * only once it succeeds, so the steps run one at a time and a failure stops the chain. The
 * notification subscription made in onCreate parses version replies and enables the button only
 * for versions above 100.
 */
package com.gartalin.smartcur.ota;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.gartalin.mesh.DataCommon;
import com.gartalin.mesh.MeshAgreement;
import com.gartalin.mesh.MeshCommon;
import com.gartalin.smartcur.R;
import com.gartalin.smartcur.base.GlobalCache;
import com.gartalin.utils.RxBus;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.valroLio.ControlEvent;
import com.telink.util.ArraysUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OTAActivity extends AppCompatActivity {
    /**
     * Two-byte opcodes, sent low byte first: 0xff00 goes out as 00 FF and 0xff01 as 01 FF.
     */
    public static final int OTA_PREPARE = 0xff00;
    public static final int OTA_START = 0xff01;
    public static final int OTA_END = 0xff02;
    /**
     * Message codes for the Handler. They are also passed to writeToDevice as the tag that picks
     * the next step once that write succeeds.
     */
    public static final int PREPARE = 1;
    public static final int START = 2;
    public static final int END = 3;
    public static final int PROGRESS = 4;
    /**
     * Version number from the last matching notification; only notification() sets it.
     */
    int visionCode;
    @BindView(R.id.update)
    Button update;
    @BindView(R.id.quite)
    ImageView quite;
    @BindView(R.id.prog)
    ProgressBar prog;
    @BindView(R.id.progTX)
    TextView progTx;
    @BindView(R.id.visionCode)
    TextView Code;
    @BindView(R.id.nametx)
    TextView nametx;
    /**
     * Index of the last firmware packet, which is the queue size minus one. startOta fixes it
     * before any packet is removed, and the END packet encodes it.
     */
    int total;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PREPARE:
                    byte[] data = {(byte) (OTA_PREPARE & 0xFF), (byte) (OTA_PREPARE >> 8 & 0xFF)};
                    writeToDevice(data, PREPARE);
                    break;
                case START:
                    byte[] data1 = {(byte) (OTA_START & 0xFF), (byte) (OTA_START >> 8 & 0xFF)};
                    writeToDevice(data1, START);
                    break;
                case END:
                    Log.e("handleMessage", "handleMessage: ");
                    // END packet layout: 02 FF, then total little-endian, then its bitwise
                    // complement little-endian, then two CRC bytes. With total = 9 the first six
                    // bytes are 02 FF 09 00 F6 FF.
                    byte[] data3 = new byte[8];
                    data3[0] = (byte) 0x02;
                    data3[1] = (byte) 0xFF;
                    data3[2] = (byte) (total & 0xFF);
                    data3[3] = (byte) (total >> 8 & 0xFF);
                    data3[4] = (byte) (~total & 0xFF);
                    data3[5] = (byte) (~total >> 8 & 0xFF);
                    // crc16 skips the last two bytes, still zero here, and fillCrc then writes the
                    // result into them.
                    int crc = crc16(data3);
                    fillCrc(data3, crc);//添加校验
                    writeToDevice(data3, END);
                    break;
                case PROGRESS:
                    // Each PROGRESS message sends exactly one packet; once the queue is empty it
                    // sends the END packet instead of another packet.
                    if (taskList.size() > 0) {
                        Log.e("handleMessage", "handleMessage: " + taskList.size());
                        byte[] bytes = taskList.remove(0);
                        // Progress counts packets already taken: with 10 packets, the first
                        // removal leaves 9, so progress is 1 and the text reads 10%.
                        prog.setProgress(prog.getMax() - taskList.size());
                        float p = prog.getProgress() * 100.0f / prog.getMax();
                        String t = "%.0f";
                        progTx.setText(String.format(t, p) + "%");
                        writeToDevice(bytes, PROGRESS);
                    } else {
                        handler.sendEmptyMessage(END);
                    }
                    break;
                default:
                    // Any other code writes an empty payload tagged PREPARE, so its success leads
                    // on to START.
                    byte[] a = {};
                    writeToDevice(a, PREPARE);
                    break;
            }
        }
    };
    /***
     * CRC-16 over the packet, leaving out its last two bytes
     */
    private static int crc16(final byte[] bytes) {
        Log.e("", "packet len" + bytes.length);
        // Bitwise reflected CRC-16. It starts at 0xFFFF, and for each bit, low bit first, shifts
        // crc right and XORs 0xA001 when the low bits of crc and data differ. There is no final
        // XOR, and the result stays within 16 bits.
        int crc = 0xffff;
        // The last two bytes are left out because they hold the CRC itself; with fewer than two
        // bytes the loop never runs and 0xFFFF is returned.
        int byteLen = bytes.length - 2;
        // Index 0 means no XOR and index 1 means XOR with the polynomial; the 0xffff mask below
        // undoes the sign that the short cast gives 0xa001.
        short[] tbl = {
                0x0000, (short) 0xa001
        };

        for (int i = 0; i < byteLen; i++) {
            // The byte is sign-extended into an int, but each inner pass uses only the lowest bit
            // and shifts once, eight times, so only the original eight bits count.
            int ds = bytes[i];
            for (int j = 0; j < 8; j++) {
                int tmp = (crc ^ ds) & 0x01;
                crc = (crc >> 1) ^ (tbl[tmp] & 0xffff);
                ds = ds >> 1;
            }
        }
        return crc;
    }

    /**
     * Stores crc little-endian in the last two bytes, the same two that crc16 leaves out; the
     * array needs at least two bytes.
     */
    public void fillCrc(byte[] par, int crc) {
        //位于byte数组的末尾两个字节
        int index = par.length - 2;
        par[index++] = (byte) (crc & 0xff);
        par[index] = (byte) (crc >> 8 & 0xff);
    }

    /**
     * Queue of firmware packets still to send. startOta replaces it, and PROGRESS messages drain
     * it from the front.
     */
    List<byte[]> taskList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        // Views must be bound before notification(), because its callback writes to Code and
        // update.
        ButterKnife.bind(this);
        notification();
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, OTAActivity.class);
        context.startActivity(starter);
    }


    /**
     * Writes one payload to the OTA characteristic of the device held in GlobalCache. cmd names
     * the step this write belongs to and decides, on success, which message is posted next.
     */
    void writeToDevice(byte[] data, final int cmd) {

        Log.e("writeToDevice", "writeToDevice: " + ArraysUtils.bytesToHexString(data, "."));
        BleManager.getInstance().write(
                GlobalCache.getInstance().getCurBleDevice(),
                MeshAgreement.CHARA_SERVERS_OTA_CUR.toString(),
                MeshAgreement.CHARA_COMMAND_OTA_CUR.toString(),
                data,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.d("onWriteSuccess", "onWriteSuccess: ");
                        // 发送数据到设备成功
                        switch (cmd) {
                            case PREPARE:
                                handler.sendEmptyMessage(START);
                                break;
                            case START:
                                handler.sendEmptyMessage(PROGRESS);
                                break;
                            case END:
                                Toast.makeText(OTAActivity.this, getString(R.string.success), Toast.LENGTH_SHORT).show();
                                break;
                            case PROGRESS:
                                handler.sendEmptyMessage(PROGRESS);
                                break;
                            default:
                                handler.sendEmptyMessage(PROGRESS);
                                break;
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // 发送数据到设备失败
                        Log.d("onWriteFailure", "onWriteFailure: ");
                        // On failure no message is posted, so the chain stops and the queue keeps
                        // its remaining packets. The button is re-enabled so that a new click
                        // restarts from a freshly loaded queue via startOta.
                        Toast.makeText(OTAActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                        update.setEnabled(true);
                        update.setBackgroundColor(ContextCompat.getColor(OTAActivity.this, R.color.mainback));
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already subscribed to notifications, so any reply in the version format
        // that follows this event reaches the parser in notification().
        RxBus.getInstance().post(new ControlEvent(DataCommon.vison()));
    }

    @OnClick({R.id.update, R.id.quite})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.update:
                // The button stays disabled for the whole run; only a write failure or a version
                // notification above 100 enables it again.
                update.setEnabled(false);
                update.setBackgroundColor(
                        ContextCompat.getColor(OTAActivity.this, android.R.color.darker_gray));
                startOta();
                break;
            default:
                // Any other bound view, here quite, closes the activity.
                finish();
                break;
        }
    }

    void startOta() {
        try {
            taskList = getOTATaskList();
            // Must be computed before any packet is removed; with 10 packets total is 9.
            total = taskList.size() - 1;
            // Max is the packet count, so progress reaches max exactly when the queue becomes
            // empty.
            prog.setMax(taskList.size());
            progTx.setText("0%");
            prog.setProgress(0);
            handler.sendEmptyMessage(PREPARE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private List<byte[]> getOTATaskList() throws IOException {
        InputStream inputStream = getAssets().open("mesh_curtain_ctrl_s6.0.1.bin");
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        byte[] buff = new byte[1024]; //buff用于存放循环读取的临时数据
        int rc;
        // Reads in 1024-byte chunks until read returns -1 at the end of the stream.
        while ((rc = inputStream.read(buff, 0, 1024)) > 0) {
            swapStream.write(buff, 0, rc);
        }
        byte[] firmware = swapStream.toByteArray(); //firmware为转换之后的结果
        inputStream.read(firmware);
        inputStream.close();
        // The whole image goes to MeshCommon.pktFirmware, and the list it returns becomes the send
        // queue, one write per entry.
        return MeshCommon.pktFirmware(firmware);
    }

    /**
     * Subscribes to the status characteristic of the current device. Only notifications starting
     * E4 11 02 FD are acted on; all others are just logged.
     */
    private void notification() {

        BleManager.getInstance().notify(
                GlobalCache.getInstance().getCurBleDevice(),
                MeshAgreement.CHARA_SERVERS_CUR().toString(),
                MeshAgreement.CHARA_STATUS_CUR().toString(),
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {

                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        Log.d("setupNotification", "onNext: " + ArraysUtils.bytesToHexString(data, ","));
                        if ((data[0] & 0xff) == 0xe4 && (data[1] & 0xff) == 0x11) {
                            if ((data[2] & 0xff) == 0x02 && (data[3] & 0xff) == 0xfd) {
                                // Bytes 4 to 9 are read as six text characters, and copyOfRange
                                // pads with zero bytes if the packet is shorter than ten.
                                byte[] pa = Arrays.copyOfRange(data, 4, 10);
                                String result = null;
                                try {
                                    result = new String(pa, "utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                String m = "";
                                // Dots are stripped and the digits parsed, so the text 2.0.01
                                // becomes 2001. Any other non-digit character, including zero
                                // padding, makes Integer.valueOf throw NumberFormatException.
                                String re = result.replace(m, m).replace(".", m);
                                visionCode = Integer.valueOf(re);
                                Toast.makeText(OTAActivity.this, "" + visionCode, Toast.LENGTH_SHORT).show();
                                Code.setText(String.valueOf(visionCode));
                                if (visionCode <= 100) {
                                    update.setEnabled(false);
                                    update.setBackgroundColor(ContextCompat.getColor(OTAActivity.this, android.R.color.darker_gray));
                                } else {
                                    update.setEnabled(true);
                                    update.setBackgroundColor(ContextCompat.getColor(OTAActivity.this, R.color.mainback));
                                }
                            }
                        }

                    }
                });
    }
}
