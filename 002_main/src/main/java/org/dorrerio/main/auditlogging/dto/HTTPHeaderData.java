/*
 * Holds the values decoded from a request's tr and unitmask headers. Gson fills the fields by name
 * from the tr JSON; tr stays -1 and unitMask 0 when absent.
 */
package org.dorrerio.main.auditlogging.dto;

public class HTTPHeaderData
{
	private int tr = -1;
	private short unitMask = 0;

	public HTTPHeaderData() {
	}
	
	public int getTr() {
		return tr;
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

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HTTPHeaderData [tr=");
		builder.append(tr);
		builder.append(", unitMask=");
		builder.append(unitMask);
		builder.append("]");
		return builder.toString();
	}
	
}
