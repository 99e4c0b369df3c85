/*
 * Proxies a Go object with one JSON string field through a gomobile Seq refnum; the public
 * constructor asks Go for a new object, the package-private one adopts an existing refnum, and
 * both register the proxy with Seq.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class ConvertXrayJsonToShareLinksRequest implements Seq.Proxy {
  static {
    // Touching RenreNo first makes sure the native side is initialised before __New or any getter
    // is called.
    RenreNo.touch();
  }
  
  private final int refnum;
  
  /**
   * Bumps the Go-side reference count before the refnum is handed across to Go, so the object
   * survives while Go holds it.
   */
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  ConvertXrayJsonToShareLinksRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
  
  public ConvertXrayJsonToShareLinksRequest() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  
  public final native String getXrayJson();
  public final native void setXrayJson(String v);
  
  /**
   * A null string on both sides counts as equal; otherwise String.equals decides, so equality
   * follows the Go-held values rather than identity.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof ConvertXrayJsonToShareLinksRequest)) {
    return false;
    }
    ConvertXrayJsonToShareLinksRequest that = (ConvertXrayJsonToShareLinksRequest)o;
    String thisXrayJson = this.getXrayJson();
    String thatXrayJson = that.getXrayJson();
    if (thisXrayJson == null) {
    if (thatXrayJson != null) {
      return false;
    }
    } else if (!thisXrayJson.equals(thatXrayJson)) {
    return false;
    }
    return true;
  }
  
  @Override public int hashCode() {
    return Arrays.hashCode(new Object[] {getXrayJson()});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("ConvertXrayJsonToShareLinksRequest").append("{");
    b.append("XrayJson:").append(getXrayJson()).append(",");
    return b.append("}").toString();
  }
}
