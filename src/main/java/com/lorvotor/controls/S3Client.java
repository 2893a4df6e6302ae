package com.lorvotor.controls;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Amazon S3 in the region of the AmazonClient: lists buckets, lists the objects and folders under
 * a prefix, gets an object. Objects are maps with Key, Size, LastModified and IsFolder.
 */
public class S3Client {
	private AmazonClient _client;

	public S3Client(AmazonClient client) {
		_client = client;
	}

	/**
	 * success gets the bucket names.
	 */
	public Request listBuckets(final ObjectBlock success, CloudErrorBlock error) {
		return _client.createRequestBuilder("s3").setURL(_client.getEndpointUrl("s3") + "/")
			.setResponseType(SessionResponseType.XML)
			.setSuccessHandler(response -> {
				ArrayList names = new ArrayList();
				for (Object bucket : ((NativeXmlProxy)response).findElementsByName("Bucket")) {
					NativeXmlElementProxy name = ((NativeXmlElementProxy)bucket).findFirstChildByName("Name");
					if (name != null)
						names.add(name.getElementText());
				}
				success.invoke(names);
			})
			.setErrorHandler(error).build();
	}

	/**
	 * The objects and folders right under prefix (a folder's key ends in "/"), page by page until
	 * all are read or more than limit are.
	 */
	public Request listObjects(final String bucket, final String prefix, final int limit, ObjectBlock success, CloudErrorBlock error) {
		final ArrayList objects = new ArrayList();
		return new CloudFileManager.StepRequest((request, response) -> success.invoke(response), CloudFileManager.errorBlock(error)) {
			protected void start() {
				objects.clear();
				page(null);
			}

			private void page(String continuationToken) {
				HashMap params = new HashMap();
				params.put("list-type", "2");
				params.put("delimiter", "/");
				params.put("prefix", prefix);
				if (continuationToken != null)
					params.put("continuation-token", continuationToken);
				send(_client.createRequestBuilder("s3").setURL(bucketUrl(bucket) + "/").setQueryParametersToURL(params).setResponseType(SessionResponseType.XML), response -> {
					NativeXmlProxy xml = (NativeXmlProxy)response;
					for (Object o : xml.findElementsByName("CommonPrefixes")) {
						HashMap folder = new HashMap();
						folder.put("Key", childText((NativeXmlElementProxy)o, "Prefix"));
						folder.put("IsFolder", true);
						objects.add(folder);
					}
					for (Object o : xml.findElementsByName("Contents")) {
						NativeXmlElementProxy content = (NativeXmlElementProxy)o;
						String key = childText(content, "Key");
						// the marker object of the listed folder itself
						if (key.equals(prefix))
							continue;
						HashMap object = new HashMap();
						object.put("Key", key);
						object.put("Size", childText(content, "Size"));
						object.put("LastModified", childText(content, "LastModified"));
						object.put("IsFolder", false);
						objects.add(object);
					}
					NativeXmlElementProxy next = xml.findFirstElementByName("NextContinuationToken");
					if (next != null && objects.size() <= limit)
						page(next.getElementText());
					else
						succeed(objects);
				});
			}
		};
	}

	/**
	 * The object is saved to a temporary file, whose path goes to success.
	 */
	public Request getObject(String bucket, String key, FileDownloadedBlock success, CloudErrorBlock error) {
		StringBuilder path = new StringBuilder();
		for (String segment : key.split("/", -1))
			path.append('/').append(AmazonClient.uriEncode(segment));
		return _client.createRequestBuilder("s3").setURL(bucketUrl(bucket) + path)
			.setFileDownloadedHandler(success).setErrorHandler(error).build();
	}

	/**
	 * The last part of the key, without the "/" of a folder.
	 */
	public static String objectName(HashMap object) {
		String key = key(object);
		String trimmed = key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
		return trimmed.substring(trimmed.lastIndexOf('/') + 1);
	}

	public static String key(HashMap object) {
		return (String)object.get("Key");
	}

	public static boolean isFolder(HashMap object) {
		return Boolean.TRUE.equals(object.get("IsFolder"));
	}

	/**
	 * Virtual-hosted style, or path style under an endpoint override.
	 */
	private String bucketUrl(String bucket) {
		if (AmazonClient.getEndpointOverride() != null)
			return AmazonClient.getEndpointOverride() + "/" + bucket;
		return "https://" + bucket + ".s3." + _client.getRegion() + ".amazonaws.com";
	}

	private static String childText(NativeXmlElementProxy element, String name) {
		NativeXmlElementProxy child = element.findFirstChildByName(name);
		return child != null ? child.getElementText() : null;
	}
}
