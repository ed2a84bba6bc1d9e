/*
 * Holds the header values decoded for one request so the request filter can bind them to the
 * current thread and later code can read them back. The filter fills it either from Gson, for the
 * Base64 JSON "tr" header, or from an empty instance, then overwrites single fields from other
 * headers. Getters and setters copy only references, so the stored list and map are shared with
 * whoever set them. toString prints every field, null ones as "null", for log output.
 */
package org.dorrerio.main.auditlogging.dto;

import java.util.HashMap;
import java.util.List;

public class HTTPHeaderData
{
  /**
   * Gson builds this class through its no-argument constructor, so fields missing from the decoded
   * JSON keep these defaults; -1 here also matches what the holder returns when nothing is bound.
   */
  private int tr = -1;
  private short unitMask = 0;
  private String nodeName;
  private String requestId;
  private String baseUrl;
  private List<NodeInfo> nodeinfo;
  /**
   * Set only when the filter received a cctx header, which gives a map even when that header
   * failed to decode.
   */
  private HashMap<String,String> cctx = null;
  
  public List<NodeInfo> getNodeinfo() {
    return nodeinfo;
  }
  
  public void setNodeinfo(List<NodeInfo> nodeinfo) {
    this.nodeinfo = nodeinfo;
  }

  public String getBaseUrl() {
    return baseUrl;
  }
  
  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public int getTr() {
    return tr;
  }
  
  public String getRequestId() {
    return requestId;
  }
  
  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }
  
  public void setTr(int tr) {
    this.tr = tr;
  }
  
  public short getUnitMask() {
    return unitMask;
  }
  
  public void setUnitMask(short unitMask) {
    this.unitMask = unitMask;
  }
  
  public String getNodeName() {
    return nodeName;
  }
  
  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }
  
  public HashMap<String,String> getCctx() {
    return cctx;
  }
  
  public void setCctx(HashMap<String,String> cctx) {
    this.cctx = cctx;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("HTTPHeaderData [tr=");
    builder.append(tr);
    builder.append(", unitMask=");
    builder.append(unitMask);
    builder.append(", nodeName=");
    builder.append(nodeName);
    builder.append(", requestId=");
    builder.append(requestId);
    builder.append(", baseUrl=");
    builder.append(baseUrl);
    builder.append(", nodeinfo=");
    builder.append(nodeinfo);
    builder.append(", cctx=");
    builder.append(cctx);
    builder.append("]");
    return builder.toString();
  } 
}
