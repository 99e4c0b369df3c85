/*
 * Proxies a Go object whose only field is a links string, reached through a gomobile Seq refnum;
 * the getter and setter are native and work on the Go value directly, so nothing is cached on the
 * Java side.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class ConvertXrayJsonToShareLinksResponse implements Seq.Proxy {
  static {
    RenreNo.touch();
  }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  ConvertXrayJsonToShareLinksResponse(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
  
  public ConvertXrayJsonToShareLinksResponse() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  
  
  
  public final native String getLinks();
  public final native void setLinks(String v);
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof ConvertXrayJsonToShareLinksResponse)) {
    return false;
    }
    ConvertXrayJsonToShareLinksResponse that = (ConvertXrayJsonToShareLinksResponse)o;
    String thisLinks = this.getLinks();
    String thatLinks = that.getLinks();
    if (thisLinks == null) {
    if (thatLinks != null) {
      return false;
    }
    } else if (!thisLinks.equals(thatLinks)) {
    return false;
    }
    return true;
  }
  
  @Override public int hashCode() {
    return Arrays.hashCode(new Object[] {getLinks()});
  }
  
  /**
   * The output is the type name, then each field as Name:value followed by a comma, e.g.
   * ConvertXrayJsonToShareLinksResponse{Links:null,} when Go returns null, since StringBuilder
   * appends null as the word null.
   */
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("ConvertXrayJsonToShareLinksResponse").append("{");
    b.append("Links:").append(getLinks()).append(",");
    return b.append("}").toString();
  }
}
