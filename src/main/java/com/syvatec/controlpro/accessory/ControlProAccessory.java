/*
 * Opens the USB accessory named by the launching intent and exchanges fixed-size request/reply
 * frames with it. The constructor looks up the UsbManager and accessory, publishes both to
 * ControlProActivity's static fields, then calls openAccessory, which closes any descriptor left
 * in the shared static field and wraps a newly opened one in an input and an output stream.
 * sendReceiveMsg writes one 64-byte frame (command byte, length byte, payload) and reads one reply
 * frame into the caller's array. The manager, accessory, descriptor and connected flag are static
 * and shared by every instance; the two frame buffers and the streams belong to each instance.
 */
package com.syvatec.controlpro.accessory;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.syvatec.controlpro.activity.ControlProActivity;
import com.syvatec.controlpro.activity.LoadActivity;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Every frame is USB_MESSAGE_MAX_SIZE bytes: byte 0 is the command, byte 1 the payload length, and
 * the payload starts at byte 2, so it can hold at most 62 bytes.
 */
public class ControlProAccessory {

    static UsbManager mUsbManager;

    static UsbAccessory mAccessory;

    static ParcelFileDescriptor mFileDescriptor;
    /**
     * Static, so the most recently constructed instance decides what isConnected reports for all
     * of them.
     */
    static boolean connected = false;


    public static final byte USB_MESSAGE_MIN_SIZE = 2;
    public static final byte USB_MESSAGE_HEADER_SIZE = 2;
    public static final byte USB_MESSAGE_MAX_SIZE = 64;
    public static final byte USB_MESSAGE_MAX_PAYLOAD_SIZE = USB_MESSAGE_MAX_SIZE - USB_MESSAGE_HEADER_SIZE;
    public static final byte USB_MESSAGE_CMD_BYTE = 0;
    public static final byte USB_MESSAGE_LENGTH_BYTE = 1;
    public static final byte USB_MESSAGE_PAYLOAD_BYTE = 2;

    String ProdName;
    String versNo;
    Context ctxt;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;

    /**
     * Commands go on the wire as ordinal values, so the declaration order is the protocol. Each
     * command sits at an odd ordinal and its reply at the next even one; for example,
     * CmdGetProductName is 1 and its reply is 2. Inserting or reordering constants changes every
     * value after that point.
     */
    public enum CP5ApplicationCommand {
        kCP5ApplicationNone,
        kCP5ApplicationCmdGetProductName,
        kCP5ApplicationRplyGetProductName,
        kCP5ApplicationCmdGetProductVersion,
        kCP5ApplicationRplyGetProductVersion,
        kCP5ApplicationCmdBootloaderVersion,
        kCP5ApplicationRplyBootloaderVersion,
        kCP5ApplicationCmdUmsGetVehicleConfig,
        kCP5ApplicationRplyUmsGetVehicleConfig,
        kCP5ApplicationCmdUmsSetVehicleConfig,
        kCP5ApplicationRplyUmsSetVehicleConfig,
        kCP5ApplicationCmdUmsGetRadioConfig,
        kCP5ApplicationRplyUmsGetRadioConfig,
        kCP5ApplicationCmdUmsSetRadioConfig,
        kCP5ApplicationRplyUmsSetRadioConfig,
        kCP5ApplicationCmdLmsGetAnalogLearnTable,
        kCP5ApplicationRplyLmsGetAnalogLearnTable,
        kCP5ApplicationCmdLmsSetAnalogLearnTable,
        kCP5ApplicationRplyLmsSetAnalogLearnTable,
        kCP5ApplicationCmdAmsGetSwcRemapTable,
        kCP5ApplicationRplyAmsGetSwcRemapTable,
        kCP5ApplicationCmdAmsSetSwcRemapTable,
        kCP5ApplicationRplyAmsSetSwcRemapTable,
        kCP5ApplicationCmdAmsGetLongpressDelays,
        kCP5ApplicationRplyAmsGetLongpressDelays,
        kCP5ApplicationCmdAmsSetLongpressDelays,
        kCP5ApplicationRplyAmsSetLongpressDelays,
        kCP5ApplicationCmdAmsGetPowerOnVehicleSwitches,
        kCP5ApplicationRplyAmsGetPowerOnVehicleSwitches,
        kCP5ApplicationCmdAmsGetPowerOnRadioConfig,
        kCP5ApplicationRplyCmdAmsGetPowerOnRadioConfig,
        kCP5ApplicationCmdGetAvailbleOeSwcButtons,
        kCP5ApplicationRplyGetAvailbleOeSwcButtons,
        kCP5ApplicationCmdGetCurrentDipSwitches,
        kCP5ApplicationRplyGetCurrentDipSwitches,
        kCP5ApplicationCmdLearnMode,
        kCP5ApplicationRplyLearnMode,
        kCP5ApplicationCmdJumpToBootloader,
        kCP5ApplicationRplyJumpToBootloader,
        kCP5ApplicationCmdGetDebugMode,
        kCP5ApplicationRplyGetDebugMode,
        kCP5ApplicationCmdSetDebugMode,
        kCP5ApplicationRplySedDebugMode,
        kCP5ApplicationCmdUnused,
        kCP5ApplicationRplyUnused,
        kCP5ApplicationCmdGetUserMem,
        kCP5ApplicationRplyGetUserMem,
        kCP5ApplicationCmdSetUserMem,
        kCP5ApplicationRplySetUserMem
    }

    /**
     * sendReceiveMsg compares the received command byte against this value and returns false when
     * a reply carries it.
     */
    public static byte kCP5ApplicationCmdError =               (byte) 0x3c;
    public static byte kCP5ApplicationCmdDebugMessage   =               (byte) 0x55;


    /**
     * The bootloader codes lie above every enum ordinal (the highest is 48). They are cast because
     * values above 0x7f do not fit a signed byte; 0xf0, for example, is stored as -16.
     */
    public static byte kCP5BootloaderProductVersion   =      (byte) 0xf0;
    public static byte kCP5BootloaderEraseChip  =    (byte) 0xf1;
    public static byte kCP5BootloaderFlashData  =    (byte) 0xf2;
    public static byte kCP5BootloaderFlashDataRsp    =   (byte) 0xf4;
    public static byte kCP5BootloaderRunApplication     =   (byte) 0xf3;
    public static byte kCP5BootloaderDecryptFileLine     =   (byte) 0xf5;
    public static byte kCP5BootloaderUnKnownCmdRsp             =   (byte) 0xf6;
    public static byte kCP5BootloaderGetSerialNumber =  (byte) 0xf7;
    public static byte kCP5BootloaderGetSerialNumberRsp =   (byte) 0xf8;


    /**
     * Reused for every exchange and zero-filled before each use, so no bytes from an earlier frame
     * leak into the next one.
     */
    private byte[] dataIn = new byte[USB_MESSAGE_MAX_SIZE];
    private byte[] dataOut = new byte[USB_MESSAGE_MAX_SIZE];

    public ControlProAccessory(Context context, Intent intent) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mAccessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        // The static fields in ControlProActivity receive the same manager and accessory, so code
        // that holds no reference to this object can reach them.
        ControlProActivity.myUSBManager = mUsbManager;
        ControlProActivity.myAccessory = mAccessory;
        ctxt = context;
        // If opening fails, the streams stay null, and any later sendReceiveMsg call fails inside
        // its try block and returns false.
        if (openAccessory()) {
            connected = true;
            if (LoadActivity.debug)
                Toast.makeText(context, "Opened", Toast.LENGTH_SHORT).show();
        } else {
            connected = false;
            if (LoadActivity.debug)
                Toast.makeText(context, "Didn't open", Toast.LENGTH_SHORT).show();


        }

    }

    public boolean isConnected() {
        return connected;
    }

    private Boolean openAccessory() {

        Boolean opened;

        if (!mUsbManager.hasPermission(mAccessory)) //Opening requires permission for the accessory.
        {
            opened = false;
        } else {

            if (mFileDescriptor != null) {
                try {
                    mFileDescriptor.close(); // the previous object's descriptor, and with it its streams
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // This returns null when the accessory cannot be opened. Because the old descriptor
            // was already closed, the shared field is then left null.
            mFileDescriptor = mUsbManager.openAccessory(mAccessory);

            if (mFileDescriptor != null) {
                // Both streams share one descriptor, so closing the ParcelFileDescriptor ends
                // reading and writing together.
                final FileDescriptor fd = mFileDescriptor.getFileDescriptor();
                mInputStream = new FileInputStream(fd);
                mOutputStream = new FileOutputStream(fd);
                opened = true;
            } else {
                opened = false;
            }
        }

        return opened;
    }

    /**
     * Passing sendCmd 0 skips the write and passing recCmd 0 skips the read. The method returns
     * true only if the reply's command and length bytes equal recCmd and the clamped recLen, or if
     * the sent command was jump-to-bootloader. Any exception returns false.
     */
    private Boolean sendReceiveMsg(byte sendCmd, byte[] sendData, byte sendLen, byte recCmd, byte[] recData, byte recLen) {
        Boolean ret = false;

        try {
            if (sendCmd != 0) {
                Arrays.fill(dataOut, (byte) 0);

                dataOut[USB_MESSAGE_CMD_BYTE] = sendCmd;
                // The maximum is 62. For example, a sendLen of 100 is cut to 62. A negative
                // sendLen passes this check, copies nothing, and is written as-is into the length
                // byte.
                if (sendLen > (dataOut.length - USB_MESSAGE_HEADER_SIZE)) {
                    sendLen = (byte) (dataOut.length - USB_MESSAGE_HEADER_SIZE);
                }

                // any fields that are not specifically assigned in a command stay zero

                if (sendLen > 0 && sendData != null) {
                    // sendData must hold at least sendLen bytes. A shorter array throws, and the
                    // exchange returns false.
                    System.arraycopy(sendData, 0, dataOut, USB_MESSAGE_HEADER_SIZE, sendLen);
                }

                dataOut[USB_MESSAGE_LENGTH_BYTE] = sendLen;

                // The whole 64-byte buffer is always written, whatever sendLen is, with zeros
                // after the payload.
                mOutputStream.write(dataOut);
            }

            // Jump-to-bootloader has ordinal 37. Sending it returns true without any read, even
            // when recCmd is nonzero.
            if (sendCmd == (byte) CP5ApplicationCommand.kCP5ApplicationCmdJumpToBootloader.ordinal()) {
                // don't expect a response from the "jump to bootloader" command
                ret = true;

            } else if (recCmd != 0) {

                if (LoadActivity.debug)
                    Toast.makeText(ctxt, "Receiving", Toast.LENGTH_SHORT).show();

                Arrays.fill(dataIn, (byte) 0);

                // The count that read returns is ignored. Bytes this single read does not fill
                // stay zero because of the fill above.
                mInputStream.read(dataIn);

                // The payload is copied before the header is checked, so recData is overwritten
                // even by an error reply or a reply for the wrong command.
                if (recLen > 0 && recData != null) {
                    if (recLen > (dataIn.length - USB_MESSAGE_HEADER_SIZE)) {
                        recLen = (byte) (dataIn.length - USB_MESSAGE_HEADER_SIZE);
                    }
                    System.arraycopy(dataIn, USB_MESSAGE_HEADER_SIZE, recData, 0, recLen);
                }

                // The expected length is the clamped recLen. For example, expecting reply 4 with 3
                // payload bytes succeeds only if dataIn[0] is 4 and dataIn[1] is 3.
                if (dataIn[USB_MESSAGE_CMD_BYTE] == recCmd && dataIn[USB_MESSAGE_LENGTH_BYTE] == recLen) {
                    if (LoadActivity.debug)
                        Toast.makeText(ctxt, "Recieved", Toast.LENGTH_SHORT).show();
                    ret = true;
                } else if (dataIn[USB_MESSAGE_CMD_BYTE] == kCP5ApplicationCmdError) {
                    if (LoadActivity.debug)
                        Toast.makeText(ctxt, "Recieved Error", Toast.LENGTH_SHORT).show();
                } else {
                    if (LoadActivity.debug)
                        Toast.makeText(ctxt, "Recieved CMD: " + dataIn[USB_MESSAGE_CMD_BYTE] + " of length: " + dataIn[USB_MESSAGE_LENGTH_BYTE], Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            ret = false; // assume it failed
        }

        return ret;
    }

}
