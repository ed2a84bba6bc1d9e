/*
 * Holds one short unit mask that starts at DEFAULT_UNIT_MASK, zero, and can be changed through its
 * setter. toString renders it in brackets for log lines.
 */
package org.dorrerio.main.auditlogging.dto;

public class HTTPUnitMaskHeaderData {
    
    /**
     * The default unit mask value
     */
    
    public static final short DEFAULT_UNIT_MASK = 0;
    
	private short unitmask = DEFAULT_UNIT_MASK;
	
	public HTTPUnitMaskHeaderData() {
		
	}

	public short getUnitmask() {
		return unitmask;
	}

	public void setUnitmask(short unitmask) {
		this.unitmask = unitmask;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HTTPUnitMaskHeaderData [unitmask=");
		builder.append(unitmask);
		builder.append("]");
		return builder.toString();
	}
	
	
}
