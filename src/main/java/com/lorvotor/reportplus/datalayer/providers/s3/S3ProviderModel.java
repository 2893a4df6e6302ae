package com.lorvotor.reportplus.datalayer.providers.s3;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.api.MetadataItem;

public class S3ProviderModel {

	private static String AWS_ACCOUNT_ID = "awsAccountId";
	private static String REGION = "region";
	private static String BUCKET_NAME = "bucketName";
	private static String KEY = "key";

	public static String bucketName(BaseDataSourceItem dataSourceItem) {
		return (String) dataSourceItem.getProperties().getObjectValue(BUCKET_NAME);
	}
	public static String bucketName2(MetadataItem mi) {
		return (String) mi.getProperties().getObjectValue(BUCKET_NAME);
	}
	
	public static String key(BaseDataSourceItem dataSourceItem) {
		return (String) dataSourceItem.getProperties().getObjectValue(KEY);
	}

	public static String key2(MetadataItem mi) {
		return (String) mi.getProperties().getObjectValue(KEY);
	}

	public static void setAWSAccount(BaseDataSource ds, String id) {
		ds.getProperties().setObjectValue(AWS_ACCOUNT_ID, id);
	}

	public static String awsAccount(BaseDataSource dataSource) {
		return (String) dataSource.getProperties().getObjectValue(AWS_ACCOUNT_ID);
	}

	public static void setRegion(BaseDataSource ds, String region) {
		ds.getProperties().setObjectValue(REGION, region);
	}
	
	public static String region(BaseDataSource dataSource) {
		return (String) dataSource.getProperties().getObjectValue(REGION);
	}
	
	public static void setProperties2(MetadataItem mi, String bucketName, String key) {
		 mi.getProperties().setObjectValue(BUCKET_NAME, bucketName);
		 mi.getProperties().setObjectValue(KEY, key);
	}

	public static void setProperties(BaseDataSourceItem dsItem, String bucketName, String key) {
		 dsItem.getProperties().setObjectValue(BUCKET_NAME, bucketName);
		 dsItem.getProperties().setObjectValue(KEY, key);
	}

	/**
	 * Returns null when no account is stored.
	 */
	public static String formattedAWSAccount(BaseDataSource datasource) {
		String account = awsAccount(datasource);
		if (account == null)
			return null;
		// groups of four separated by dashes, e.g. 1234-5678-9012
		int GROUP_LEN = 4;
		// parts counts the whole groups of four and start counts the leftover characters, which
		// form the leading group; for 14 characters parts is 3 and start is 2.
		int parts = account.length() / GROUP_LEN;
		int start = account.length() % GROUP_LEN;
		String formatted = NativeStringUtility.substring(account, 0, start);
		for (int i = 0; i < parts; i++) {
			// A dash is added only once something has been written, so a length divisible by four
			// gets no leading dash.
			if (formatted.length() > 0)
				formatted += "-";
			formatted += NativeStringUtility.substring(account, start, GROUP_LEN);
			start += GROUP_LEN;
		}
		return formatted;
	}

	public static String s3Path(BaseDataSourceItem dsi) {
		return "s3://" + bucketName(dsi) + "/" + key(dsi);
	}

	private static String bucketNameFromS3Path(String s3path) {
		return CPStringUtility.getURLAuthority(s3path);
	}
	
	private static String keyFromS3Path(String s3path) {
		String path = CPStringUtility.getPathFromURI(s3path);
		// A null or empty path is returned unchanged rather than trimmed.
		if (CPStringUtility.isNullOrEmpty(path)) // also checks for null
			return path;
		// remove preceding "/"
		return CPStringUtility.substring(path, 1);
	}
	
	/**
	 * Splits the path into its authority, used as the bucket, and the path minus its leading
	 * slash, used as the key, which roughly reverses s3Path.
	 */
	public static void setPropertiesWithS3Path(BaseDataSourceItem dsi, String path) {
		setProperties(dsi, bucketNameFromS3Path(path), keyFromS3Path(path));
	}
}
