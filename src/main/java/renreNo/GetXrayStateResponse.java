/*
 * Proxies a Go object with one boolean running flag, kept by a gomobile Seq refnum; the flag is
 * read from and written to Go through native calls.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class GetXrayStateResponse implements Seq.Proxy {
  static {
    RenreNo.touch();
  }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  GetXrayStateResponse(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
  
  public GetXrayStateResponse() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  
  public final native boolean getRunning();
  public final native void setRunning(boolean v);
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof GetXrayStateResponse)) {
    return false;
    }
    GetXrayStateResponse that = (GetXrayStateResponse)o;
    // Equal when both Go objects currently report the same flag value.
    return this.getRunning() == that.getRunning();
  }
  
  @Override public int hashCode() {
    // The boolean is boxed to Boolean, whose hash is 1231 for true and 1237 for false, so the
    // result is 31 plus that: 1262 or 1268.
    return Arrays.hashCode(new Object[] {getRunning()});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("GetXrayStateResponse").append("{");
    b.append("Running:").append(getRunning()).append(",");
    return b.append("}").toString();
  }
}
