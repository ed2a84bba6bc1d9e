/*
 * Mutable holder for one node's name and base URL, filled through its setters; toString gives the
 * exact text that appears inside the nodeinfo list of the header data a page prints.
 */
package org.dorrerio.main.auditlogging.dto;

public class NodeInfo
{
  private String nodeName;
  private String baseUrl;

  public String getNodeName() {
    return nodeName;
  }

  public void setNodeName(String nodeName) {
    this.nodeName = nodeName;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("NodeInfo [nodeName=");
    builder.append(nodeName);
    builder.append(", baseUrl=");
    builder.append(baseUrl);
    builder.append("]");
    return builder.toString();
  }
}
