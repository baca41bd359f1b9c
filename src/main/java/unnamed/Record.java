/*
 * Holds one timed entry of fixed-width fields. readFrom expects a leading kind byte before the
 * numeric fields, while writeTo emits the same numeric fields in the same order without the kind
 * byte. The item field belongs to neither stream format.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Record {
    public int recordId;
    public short slot;
    public short quantity;
    public int startTime;
    public int endTime;
    public int duration;

    public byte kind;
    public ItemSlot item;

    /**
     * Field order is kind, id, slot, quantity, start, end and duration, taking 23 bytes in all.
     */
    public static Record readFrom(DataInputStream dis) throws IOException {
        Record result = new Record();
        result.kind = dis.readByte();
        result.recordId = dis.readInt();
        result.slot = dis.readShort();
        result.quantity = dis.readShort();
        result.startTime = dis.readInt();
        result.endTime = dis.readInt();
        result.duration = dis.readInt();
        return result;
    }

    /**
     * Writes 22 bytes: every field that readFrom reads except kind.
     */
    public final void writeTo(DataOutputStream dos) throws IOException {
        dos.writeInt(this.recordId);
        dos.writeShort(this.slot);
        dos.writeShort(this.quantity);
        dos.writeInt(this.startTime);
        dos.writeInt(this.endTime);
        dos.writeInt(this.duration);
    }
}
