/*
 * Proxies a Go object that exposes no fields to Java, created or adopted through a gomobile Seq
 * refnum in the same way as the other wrappers in this package.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class GetFreePortsResponse implements Seq.Proxy {
  static {
    RenreNo.touch();
  }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  GetFreePortsResponse(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
  
  public GetFreePortsResponse() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  
  
  
  /**
   * With no fields to compare, any two instances of this type are equal.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof GetFreePortsResponse)) {
    return false;
    }
    GetFreePortsResponse that = (GetFreePortsResponse)o;
    return true;
  }
  
  /**
   * Arrays.hashCode of an empty array is 1, so every instance hashes to 1.
   */
  @Override public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("GetFreePortsResponse").append("{");
    return b.append("}").toString();
  }
}
