/*
 * Serves the bytes behind a data-source item's URI property, either from a file under the
 * configured root folder (local:) or from a classpath resource (resource: or no prefix). A local
 * file that is missing or outside the root falls back to a bundled resource of the same file name.
 * Streams that cannot mark are first spooled to a temp file, and the stream is marked before it
 * reaches the handler. The static resourcesClass and getRootPath are shared with
 * LocalResourceMetadataProvider, a new one of which getMetadataProvider creates on each call.
 */
package com.lorvotor.reportplus.datalayer.providers.local;

import com.lorvotor.controls.IOUtils;
import com.lorvotor.controls.NativeFileUtility;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.BaseDataSourceItem;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerStringSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDataLayerRequestContext;
import com.lorvotor.reportplus.datalayer.IResourceProvider;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ProviderResourceRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyConnectionRequest;
import com.lorvotor.reportplus.datalayer.ProviderVerifyDataSourceRequest;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.ReportPlusErrorCode;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.api.IMetadataProvider;
import com.lorvotor.reportplus.datalayer.api.ProviderKeys;
import com.lorvotor.reportplus.datalayer.api.TaskHandle;
import com.lorvotor.reportplus.datalayer.engine.NativeStreamableResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;

/**
 * Implements a resource provider for the local file system and bundled resources. The value of the URI
 * property may start with local: or resource:.
 */
public class LocalResourceProvider implements IResourceProvider {

	private IDataLayerContext context;
	
	public LocalResourceProvider(IDataLayerContext context) { 
		this.context = context;
	}
	
	@Override
	public IMetadataProvider getMetadataProvider() { 
		return new LocalResourceMetadataProvider(this.context);
	}

	@Override
	public void getCacheKeyForDataSourceAuthentication(IDataLayerContext context, IDataLayerRequestContext requestContext,
			BaseDataSource ds, BaseDataSourceItem dsItem, DataLayerStringSuccessBlock handler,
			DataLayerErrorBlock errorHandler) {
		// Passes a null key at once, without consulting credentials.
		handler.invoke(null);
		
	}

	@Override
	public void clearCache() {
	}

	@Override
	public void clearDataSourceCache(BaseDataSource ds) {
	}

	/**
	 * Static, so one value serves every provider instance and the metadata provider; lookups read
	 * it on each call.
	 */
	private static Class resourcesClass;

	public static void setResourcesClass(Class clazz) {
		resourcesClass = clazz; 
	}
	
	static Class getConfiguredResourcesClass() {
		return resourcesClass;
	}

	private Class getResourcesClass() {
		return resourcesClass != null ? resourcesClass : getClass();
	}
	
	/**
	 * Returns the root folder set in settings, or the default value otherwise. 
	 */
	static String getRootPath(IDataLayerContext context) {
		// "./" applies when the LOCALFILE provider settings have no RootFolder property.
		return context.getSettings().getProviderSettings("LOCALFILE").getStringProperty("RootFolder", "./");
	}

	private String getRootPath() {
		return getRootPath(context);
	}

	@Override
	public TaskHandle loadResource(IDataLayerContext context, ProviderResourceRequest request, 
			DataLayerResourceSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		
		// resolve the path from the item's URI
		String uri = getUriForItem(request.getDataSourceItem());

		// A URI with neither prefix is kept whole and, with isLocal false, is looked up on the
		// classpath.
		String path = uri;
		boolean isLocal = false;

		if (uri.startsWith("local:")) {
			path = uri.substring("local:".length());
			isLocal = true;
		} else if (uri.startsWith("resource:")) {
			path = uri.substring("resource:".length());
			isLocal = false;
		}

		NativeStreamableResource streamable = null;
		if (isLocal) {
			String rootPath = getRootPath();
			String filePath;
			// Root "data" and "Reports/a.xlsx" give "data/Reports/a.xlsx"; an empty root uses the
			// path alone.
			if (rootPath.endsWith("/")) {
				filePath = rootPath +  path;
			} else if (rootPath.length() == 0) {
				filePath = path;
			} else {
				filePath = rootPath + "/" + path;
			}
			// isInsideFolder rejects joined paths whose ".." segments climb out of the root even
			// when the file exists.
			if (NativeFileUtility.fileExists(filePath) && isInsideFolder(rootPath, new File(filePath))) {
				streamable = NativeStreamableResource.create(filePath, false, errorHandler);
				// errorHandler was handed to create; this method adds no error call of its own on
				// a null result.
				if (streamable == null) {
					return new TaskHandle();
				}
			} else {
				// Only the file name is kept, so a missing local:/Reports/UpMedia.xlsx is next
				// tried as /UpMedia.xlsx, then /Samples/UpMedia.xlsx, on the classpath.
				path = "/" + new File(path.replace('\\', '/')).getName();
			}
		}
		
		if (streamable == null) {
			// Up to three lookups: the path as given, then "/" plus its file name, then
			// "/Samples/" plus the file name, with backslashes turned into slashes first.
			InputStream tmp = getResourcesClass().getResourceAsStream(path);
			if (tmp == null) {
				path = new File(path.replace('\\', '/')).getName();
				tmp = getResourcesClass().getResourceAsStream("/" + path);
				if (tmp == null) {
					tmp = getResourcesClass().getResourceAsStream("/Samples/" + path);
				}
			}
			if (tmp != null) {
				// Streams that cannot mark are copied to a temp file, so the returned stream can
				// be reset. path still names the bundled resource.
				if (!tmp.markSupported()) {
					String tempPath;
					try {
						File file = File.createTempFile("local_resource_file_", null);
						try (FileOutputStream fos = new FileOutputStream(file)) {
							IOUtils.copy(tmp, fos);
						}
						
						tmp.close();
						
						tempPath = file.getAbsolutePath();
	
					} catch(Exception e) {
						try { tmp.close(); } catch (Exception closeError) { }
						errorHandler.invoke(new ReportPlusError(ReportPlusErrorCode.OTHER, "Problem while creating a resettable file input stream.", e));
						return new TaskHandle();
					}
					// The temp copy is opened with true, while files under the root use false.
					streamable = NativeStreamableResource.create(tempPath, true, errorHandler);
					if (streamable == null) {
						return new TaskHandle();
					}
					tmp = streamable.getStream();
				} else {
					streamable = NativeStreamableResource.create(tmp);
				}
				// Marks the stream start with a 1 GiB read limit, so a reset within that many
				// bytes returns to the beginning.
				tmp.mark(1024 * 1024 * 1024);
			}
		}
			
		if (streamable == null) {
			// path is the last name tried, e.g. the bare file name after the classpath fallback.
			errorHandler.invoke(new ReportPlusError("File not found: " + path));
		} else {
			try {
				// available() only estimates the download size; its failures are ignored so
				// delivery still happens.
				long cnt = streamable.getStream().available();
				request.getRequestContext().getExecutionInfo().setDownloadSize(cnt);
			} catch (Exception e) { }
			handler.invoke(getResourceInfo(path), streamable);
		}

		return new TaskHandle();
	}

	@Override
	public String getProviderKey() {
		return ProviderKeys.localFileProviderKey;
	}

	@Override
	public TaskHandle verifyConnection(IDataLayerContext context, ProviderVerifyConnectionRequest request,
			DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		// Both verify methods report success without any check.
		handler.invoke();
		return new TaskHandle();
	}

	@Override
	public TaskHandle verifyDataSource(IDataLayerContext context, ProviderVerifyDataSourceRequest request, DataLayerSuccessBlock handler, DataLayerErrorBlock errorHandler) {
		handler.invoke();
		return new TaskHandle();
	}
	
	/**
	 * Reads the URI property, which LocalResourceMetadataProvider sets equal to each item's id.
	 */
	private static String getUriForItem(BaseDataSourceItem item) {
		return (String) item.getProperties().getObjectValue("URI");
	}

	private static boolean isInsideFolder(String basePath, File file) {
		try {
			Path base = Paths.get(basePath.length() == 0 ? "." : basePath).toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			return target.startsWith(base);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * The content type comes from the name's extension; the last-modified time is set only when
	 * path, taken relative to the working directory, names an existing file.
	 */
	private static ResourceInfo getResourceInfo(String path) {
		ResourceInfo res = new ResourceInfo();
		File f = new File(path);
		res.setFileName(f.getName());
		res.setContentType(LocalResourceMetadataProvider.getContentType(NativeDataLayerUtility.getFileExtension(f.getName())));
		if(f.exists()) {
			long lastModifiedMilliseconds = f.lastModified();
			Calendar lastModified = Calendar.getInstance();
			lastModified.setTimeInMillis(lastModifiedMilliseconds);
			res.setLastModifiedOn(lastModified);
		}
		return res;
	}
}
