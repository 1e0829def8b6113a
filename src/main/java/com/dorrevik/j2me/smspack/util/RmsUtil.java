/*
 * Persists one SMS pack's payment progress in the MIDP record store and reads it back.
 * openRecordStore builds a store name from product, channel, operator and an integer that the pay
 * canvas passes as its total price. saveSmsPackInfo writes one record under that name, and
 * loadSmsPackInfo decodes it in the same field order. The record always starts with paidAmount;
 * the pack fields and counters follow only while paidAmount is below that integer. Each public
 * call opens the store and closes it in finally, so no store stays open between calls.
 */
package com.dorrevik.j2me.smspack.util;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class RmsUtil {
    private static final int RECORD_VERSION = 1;

    /**
     * The name is "dcn" followed by the arguments, so product "P1", channel "C2", a null operator
     * and 800 give "dcnP1C200800". A missing or empty operator becomes "00". Any failure to open
     * or create the store prints the trace and returns null, which both callers treat as nothing
     * to do.
     */
    private static RecordStore openRecordStore(final String productCode, final String channelId,
            String operatorCode, String payCount, int expectedSendCount) {
        RecordStore store = null;
        try {
            if (operatorCode == null || operatorCode.length() == 0) operatorCode = "00";
            final StringBuffer sb = new StringBuffer();
            sb.append("dcn").append(productCode).append(channelId)
                    .append(operatorCode).append(expectedSendCount);
            store = RecordStore.openRecordStore(sb.toString(), true);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return store;
    }

    /**
     * store the pack info.
     */
    public static void saveSmsPackInfo(final SMSPackInfoVO packInfo,
            final String productCode, final String channelId,
            final String operatorCode, final String payCount,
            final int expectedSendCount) {
        final RecordStore store = RmsUtil.openRecordStore(
                productCode, channelId, operatorCode, payCount, expectedSendCount);
        if (store == null) {
            return;
        }
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bs);
            // paidAmount comes first so load can decide which layout follows before it reads any
            // further.
            ds.writeInt(packInfo.getPaidAmount());
            
            // Below the target, the whole pack is written in the order the eight-argument
            // constructor takes it, then sentCount and lastSendTime. Load reads in exactly this
            // order, so the two must change together.
            if(packInfo.getPaidAmount()< expectedSendCount){
                
                ds.writeInt(packInfo.getUnitPrice());
                ds.writeUTF(packInfo.getDestNumber());
                ds.writeUTF(packInfo.getDestContent());
                ds.writeUTF(packInfo.getHint());
                ds.writeInt(packInfo.getPayCount());
                ds.writeUTF(packInfo.getFreeCode());
                ds.writeUTF(packInfo.getFreeContent());
                ds.writeBoolean(packInfo.isFlatRate());
                ds.writeInt(packInfo.getSentCount());
                ds.writeLong(packInfo.getLastSendTime());
            }
            final byte[] record = bs.toByteArray();

            // The store holds a single record; in a fresh store the first added record gets ID 1,
            // which later saves overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closing in finally pairs with the open above, even when writing fails.
            try {
                store.closeRecordStore();
            } catch (final RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (final RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads back what saveSmsPackInfo wrote under the same names. An unpaid record gives the pack it
     * holds, with its progress; a paid one holds only paidAmount, which is set on packInfo; with no
     * record (or no store) packInfo comes back as it is.
     */
    public static SMSPackInfoVO loadSmsPackInfo(final SMSPackInfoVO packInfo,
            final String productCode, final String channelId,
            final String operatorCode, final String payCount,
            final int expectedSendCount) {
        final RecordStore store = RmsUtil.openRecordStore(
                productCode, channelId, operatorCode, payCount, expectedSendCount);
        if (store == null) {
            return packInfo;
        }
        try {
            if (store.getNumRecords() == 0) {
                return packInfo;
            }
            final DataInputStream ds = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            final int paidAmount = ds.readInt();
            // This is the same test as in save, so paidAmount alone tells the two layouts apart.
            if (paidAmount < expectedSendCount) {
                // Java evaluates arguments left to right, which matches the write order:
                // unitPrice, destNumber, destContent, hint, payCount, freeCode, freeContent,
                // flatRate.
                final SMSPackInfoVO saved = new SMSPackInfoVO(ds.readInt(), ds.readUTF(),
                        ds.readUTF(), ds.readUTF(), ds.readInt(), ds.readUTF(), ds.readUTF(),
                        ds.readBoolean());
                saved.setSentCount(ds.readInt());
                saved.setLastSendTime(ds.readLong());
                saved.setPaidAmount(paidAmount);
                return saved;
            }
            packInfo.setPaidAmount(paidAmount);
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
            } catch (final RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
        return packInfo;
    }
}
