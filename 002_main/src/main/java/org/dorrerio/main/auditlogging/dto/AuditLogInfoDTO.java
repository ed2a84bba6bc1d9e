/*
 * Carries one audit record: who acted, under which product key, module and feature, with free text
 * and a response time. Request code adds records to the per-thread list threadLocalLog. After the
 * request, the filter takes that list, stamps each record's elapsed time and writes its
 * pipe-separated toString line.
 */
package org.dorrerio.main.auditlogging.dto;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class AuditLogInfoDTO
{

	private String module;
	private String activityName;
	private String userName;
	private String description;
	private String productKey;
	private long responseTime;
	
	private static final byte futureField = 5;
	
	public AuditLogInfoDTO(){}
	
	public AuditLogInfoDTO(String userName, String productKey, String moduleName, String featureName, String comments)
	{
		this.userName = userName;
		this.productKey = productKey;
		this.module = moduleName;
		this.activityName = featureName;
		this.description = comments;
	}
	
	public String getModuleName() {
		return module;
	}
	
	public void setModuleName(String module) {
		this.module = module;
	}
	
	public String getFeatureName() {
		return activityName;
	}
	
	public void setFeatureName(String featureName) {
		this.activityName = featureName;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * Returns the text URL-encoded as UTF-8, so "a b|c" becomes "a+b%7Cc" and cannot add fields to
	 * the pipe-separated toString line. The raw text is the fallback.
	 */
	public String getComments() {
		try {
			return URLEncoder.encode(description, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return description;
		}
	}
	
	public void setComments(String comments) {
		this.description = comments;
	}
	
	public long getResponseTime() {
		return responseTime;
	}
	
	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}
	
	public String getProductKey() {
		return productKey;
	}
	
	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}
	
	/**
	 * Each thread sees its own list. The filter removes it after each request, so a pooled thread
	 * starts the next one empty.
	 */
	public static ThreadLocal<ArrayList<AuditLogInfoDTO>> threadLocalLog = new ThreadLocal<ArrayList<AuditLogInfoDTO>>();

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append(userName).append("|").append(productKey).append("|")
		.append(module).append("|")
		.append(activityName).append("|")
		.append(getComments()).append("|")
		.append(responseTime);
		return str.toString();
	}
	
	
	
	
}
