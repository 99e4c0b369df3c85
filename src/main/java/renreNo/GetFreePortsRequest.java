/*
 * Proxies a Go object carrying one long count, held by a gomobile Seq refnum; the count is read
 * and written through a native call each time.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class GetFreePortsRequest implements Seq.Proxy {
  static {
    RenreNo.touch();
  }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  GetFreePortsRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
  
  public GetFreePortsRequest() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  
  public final native long getCount();
  public final native void setCount(long v);
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof GetFreePortsRequest)) {
    return false;
    }
    GetFreePortsRequest that = (GetFreePortsRequest)o;
    // Compares the primitive counts fetched from Go, so instances sharing a count are equal
    // whatever their refnums.
    return this.getCount() == that.getCount();
  }
  
  @Override public int hashCode() {
    // The long is autoboxed into the array, so the hash matches Arrays.hashCode of a single Long;
    // for count 0 it is 31 * 1 + 0 = 31.
    return Arrays.hashCode(new Object[] {getCount()});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("GetFreePortsRequest").append("{");
    b.append("Count:").append(getCount()).append(",");
    return b.append("}").toString();
  }
}
