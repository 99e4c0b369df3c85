/*
 * Proxies a Go object carrying one long API version field through a gomobile Seq refnum; the
 * constructor pair and the reference counting follow the same pattern as the other wrappers here.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class RenreNoInvokeRequest implements Seq.Proxy {
  static {
    RenreNo.touch();
  }
  
  private final int refnum;
  
  /**
   * Increments the Go-side count for this refnum and returns it, for use when the object is passed
   * as an argument into Go.
   */
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  RenreNoInvokeRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
  
  public RenreNoInvokeRequest() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  
  public final native long getAPIVersion();
  public final native void setAPIVersion(long v);
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof RenreNoInvokeRequest)) {
    return false;
    }
    RenreNoInvokeRequest that = (RenreNoInvokeRequest)o;
    return this.getAPIVersion() == that.getAPIVersion();
  }
  
  @Override public int hashCode() {
    return Arrays.hashCode(new Object[] {getAPIVersion()});
  }
  
  /**
   * Produces, for example, RenreNoInvokeRequest{APIVersion:1,} with a trailing comma after the
   * field.
   */
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("RenreNoInvokeRequest").append("{");
    b.append("APIVersion:").append(getAPIVersion()).append(",");
    return b.append("}").toString();
  }
}
