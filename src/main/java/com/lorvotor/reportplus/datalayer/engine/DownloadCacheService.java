/*
 * Caches downloaded resources as files in the cache file storage, with a JSON entry per cache key
 * in the database storage that records the file path and the resource's name, content type and
 * last-modified date. addResource writes the file first, then stores the entry, then reopens the
 * file and hands it to the caller. Reads and clearing run their storage calls inside a lock on
 * _dbLock, record the callback results in a small state object, and call the caller's handler or
 * error block once the lock block returns; only callbacks that have run by then are seen. The size
 * limit and minimum age come from the general settings, and the base class locates files through
 * filePathFromCacheEntry.
 */
package com.lorvotor.reportplus.datalayer.engine;

import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeNullableUtility;
import com.lorvotor.reportplus.datalayer.DataLayerCachedResourceSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerGetCachedDataSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerLockBlock;
import com.lorvotor.reportplus.datalayer.DataLayerObjectSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerResourceSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSaveFileSuccessBlock;
import com.lorvotor.reportplus.datalayer.DataLayerSuccessBlock;
import com.lorvotor.reportplus.datalayer.IDataLayerContext;
import com.lorvotor.reportplus.datalayer.IDownloadCacheService;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.RequestExecutionInformation;
import com.lorvotor.reportplus.datalayer.ResourceInfo;
import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

import java.util.Calendar;
import java.util.HashMap;

public class DownloadCacheService extends CacheServiceBase implements IDownloadCacheService {
    /**
     * JSON key for the file id returned by saveFile; addResource writes it, and getCachedResource
     * and filePathFromCacheEntry read it.
     */
    private static String CACHE_ENTRY_PATH = "Path";
    /// <summary>
    /// Initializes a new instance of the <see cref="DownloadCacheService"/> class.
    /// </summary>
    /// <param name="dataLayerContext">The data layer context.</param>
    public DownloadCacheService(IDataLayerContext dataLayerContext) {
        super(dataLayerContext, EngineConstants.downloadCacheCategory);
    }

    @Override
    protected String getFileDir (){
        // Passes only the category, so every download cache file sits under one category
        // directory.
        return context.getFileSystem().getPathForCacheFile(_cacheCategory, null, null);
    }

    @Override
    protected long getCacheSizeLimit() {
        return context.getSettings().getGeneral().getDownloadCacheSizeLimit();
    }

    @Override
    protected long getCacheMinAge() {
        return context.getSettings().getGeneral().getDownloadCacheMinAge();
    }

    /**
     * Anonymous callback classes can capture only effectively final locals, so this mutable holder
     * carries their results out of the lock block.
     */
    class GetCachedResourceState {
        public ResourceInfo cachedResInfo;
        public NativeStreamableResource cachedResource;
        public ReportPlusError error;

        public String path;
        public ResourceInfo resourceInfo;
        public String cacheKey;
        public Calendar notOlderThan;
    }

    @Override
    public void getCachedResource(String cacheKey, Calendar notOlderThan, DataLayerResourceSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        GetCachedResourceState state = new GetCachedResourceState();

        state.cacheKey = cacheKey;
        state.notOlderThan = notOlderThan;

        state.cachedResInfo = null;
        state.cachedResource = null;
        state.error = null;

        NativeDataLayerUtility.lock(_dbLock, new DataLayerLockBlock() {
            @Override
            public void invoke() {
                // A null serializedData means no usable entry for the key; the caller then gets
                // success with null info and a null resource.
                getDbStorage().getCachedData(state.cacheKey, state.notOlderThan, new DataLayerGetCachedDataSuccessBlock() {
                    @Override
                    public void invoke(String serializedData) {
                        state.path = null;
                        state.resourceInfo = null;

                        if (serializedData != null) {
                            HashMap cacheEntry = JsonEngineUtility.deserialize(serializedData, new DataLayerErrorBlock() {
                                @Override
                                public void invoke(ReportPlusError error) {
                                    state.error = error;
                                }
                            });
                            // With no map there is no path, so no file is opened; whatever the
                            // error block recorded decides whether the caller gets success or an
                            // error.
                            if (cacheEntry == null) {
                                return;
                            }
                            state.path = (String) cacheEntry.get(CACHE_ENTRY_PATH);

                            state.resourceInfo = loadResourceInfo(cacheEntry);
                        } else {
                            state.resourceInfo = null;
                        }

                        // The metadata is handed out only if the file opens, so an entry without a
                        // path, or with a file that fails to open, never yields resource info.
                        if (state.path != null) {
                            context.getFileSystem().getCacheFileStorage().openFile(state.path, new DataLayerCachedResourceSuccessBlock() {
                                @Override
                                public void invoke(NativeStreamableResource cachedResource) {
                                    state.cachedResInfo = state.resourceInfo;
                                    state.cachedResource = cachedResource;
                                }
                            }, new DataLayerErrorBlock() {
                                @Override
                                public void invoke(ReportPlusError error) {
                                    // The failure is logged and reported; this method leaves the
                                    // database entry in place.
                                    logger.debug("Couldn't open the cached resource {}", state.path);
                                    state.error = error;
                                }
                            });
                        }
                    }
                }, new DataLayerErrorBlock() {
                    @Override
                    public void invoke(ReportPlusError error) {
                        state.error = error;
                    }
                });
            }
        });

        // No entry counts as success with null values, not as an error.
        if (state.error == null) {
            handler.invoke(state.cachedResInfo, state.cachedResource);
        } else {
            errorHandler.invoke(state.error);
        }
    }

    @Override
    public void addResource(String cacheKey, final ResourceInfo resourceInfo, final NativeStreamableResource streamableResource, final RequestExecutionInformation executionInfo, final DataLayerResourceSuccessBlock handler, DataLayerErrorBlock errorHandler) {
        final String cacheKeyCopy = cacheKey;
        final ResourceInfo resourceInfoCopy = resourceInfo;
        final NativeStreamableResource streamableResourceCopy = streamableResource;
        final RequestExecutionInformation executionInfoCopy = executionInfo;
        final DataLayerResourceSuccessBlock handlerCopy = handler;
        final DataLayerErrorBlock errorHandlerCopy = errorHandler;

        // Start time for the FileCacheSaveFileTime metric, which covers only the save.
        final long startTime = NativeDateUtility.getCurrentTime();
        String extension = getExtensionForFile(resourceInfoCopy);
        context.getFileSystem().getCacheFileStorage().saveFile(EngineConstants.downloadCacheCategory, 
                NativeDataLayerUtility.newUuid(), extension, streamableResourceCopy.getStream(), new DataLayerSaveFileSuccessBlock() {
            @Override
            public void invoke(final String fileId) {
                final String fileIdCopy = fileId;
                // finish runs only after a successful save; if the save fails, the error goes
                // straight to errorHandler.
                streamableResourceCopy.finish();

                executionInfoCopy.addMetric("FileCacheSaveFileTime", NativeDateUtility.getElapsedMilliseconds(startTime));

                HashMap cacheEntry = new HashMap();
                cacheEntry.put(CACHE_ENTRY_PATH, fileIdCopy);

                saveResourceInfo(resourceInfoCopy, cacheEntry);

                // A null result stops the chain, so no entry is stored and the success handler is
                // never called.
                String json = JsonEngineUtility.serialize(cacheEntry, errorHandlerCopy);
                if (json == null) {
                    return;
                }
                // storeData is inherited from the base class; the entry is saved under the
                // caller's cache key.
                storeData(cacheKeyCopy, json, new DataLayerSuccessBlock() {
                    @Override
                    public void invoke() {
                        final long startTimeOpenFile = NativeDateUtility.getCurrentTime();

                        // Reopening the stored file gives the caller a readable resource, because
                        // the original stream has already gone to saveFile.
                        context.getFileSystem().getCacheFileStorage().openFile(fileIdCopy, new DataLayerCachedResourceSuccessBlock() {
                            @Override
                            public void invoke(NativeStreamableResource cachedResource) {
                                executionInfoCopy.addMetric("OpenFileTime", NativeDateUtility.getElapsedMilliseconds(startTimeOpenFile));
                                handlerCopy.invoke(resourceInfoCopy, cachedResource);
                            }
                        }, errorHandlerCopy);
                    }

                }, errorHandlerCopy);
            }
        }, errorHandler);
    }

    /**
     * Same holder pattern as GetCachedResourceState, for the last-update lookup.
     */
    class GetCachedResourceDateState {
        public Object result;
        public ReportPlusError error;

        public String cacheKey;
    }

    @Override
    public void getCachedResourceDate( String cacheKey, final DataLayerObjectSuccessBlock dataLayerSuccessBlock, final DataLayerErrorBlock errorBlock) {
        GetCachedResourceDateState state = new GetCachedResourceDateState();

        state.cacheKey = cacheKey;

        state.result = null;
        state.error = null;

        NativeDataLayerUtility.lock(_dbLock, new DataLayerLockBlock() {
            @Override
            public void invoke() {
                // The storage's answer is passed on as an untyped Object, unchanged.
                getDbStorage().getLastUpdateCachedData(state.cacheKey, new DataLayerObjectSuccessBlock() {
                    @Override
                    public void invoke(Object result) {
                        state.result = result;
                    }
                }, new DataLayerErrorBlock() {
                    @Override
                    public void invoke(ReportPlusError error) {
                        state.error = error;
                    }
                });
            }
        });

        if (state.error == null) {
            dataLayerSuccessBlock.invoke(state.result);
        } else {
            errorBlock.invoke(state.error);
        }
    }

    class ClearCacheState {
        public ReportPlusError error;
    }

    @Override
    public void clearCache( final DataLayerSuccessBlock dataLayerSuccessBlock, final DataLayerErrorBlock errorBlock) {

        final ClearCacheState state = new ClearCacheState();
        state.error = null;

        NativeDataLayerUtility.lock(_dbLock, new DataLayerLockBlock() {
            @Override
            public void invoke() {
                // Database entries are cleared first, and the category's files only after that
                // succeeds; a failure in either step is reported as the single error.
                getDbStorage().clearCache(new DataLayerSuccessBlock() {
                    @Override
                    public void invoke() {
                        context.getFileSystem().getCacheFileStorage().clearCategory(
                                EngineConstants.downloadCacheCategory,
                                new DataLayerSuccessBlock() {
                                    @Override
                                    public void invoke() {
                                        // nothing to do on success
                                    }
                                },
                                new DataLayerErrorBlock() {
                                    @Override
                                    public void invoke(ReportPlusError error) {
                                        state.error = error;
                                    }
                                });
                    }
                }, new DataLayerErrorBlock() {
                    @Override
                    public void invoke(ReportPlusError error) {
                        state.error = error;
                    }
                });
            }
        });

        if (state.error == null) {
            dataLayerSuccessBlock.invoke();
        } else {
            errorBlock.invoke(state.error);
        }
    }

    // region private methods
    private String getExtensionForFile(ResourceInfo resourceInfo) {
        //the format of the file is one of the following :   {path}/{fileid}.{extension}
        // file id is generated new uuid
        // the extension can be derived from the fileName or the content type if it is not derived from them its default is .data
        String fileExtension = getFileExtension(resourceInfo.getContentType());
        // Content types are never mapped to extensions, so the extension comes from the file name
        // or falls back to "data".
        if (fileExtension == null) {
            fileExtension = NativeDataLayerUtility.getFileExtension(resourceInfo.getFileName());
        }
        if (fileExtension == null) {
            fileExtension = "data";
        }

        return fileExtension;
    }

    private static String getFileExtension(String contentType) {
        // no content type is mapped to an extension yet
        return null;
    }

    /**
     * Only non-null fields, and a last-modified date that is not the null date, are written, so
     * the loader's containsKey checks skip anything absent.
     */
    private static void saveResourceInfo(ResourceInfo resourceInfo, HashMap dictionary) {
        if (resourceInfo.getFileName() != null) {
            dictionary.put("FileName", resourceInfo.getFileName());
        }

        if (resourceInfo.getContentType() != null) {
            dictionary.put("ContentType", resourceInfo.getContentType());
        }

        if (!NativeNullableUtility.isNullDateTime(resourceInfo.getLastModifiedOn())) {
            dictionary.put("LastModifiedOn", resourceInfo.getLastModifiedOn());
        }
    }

    /**
     * Always returns a ResourceInfo, even for a map with none of these keys; missing keys leave
     * the object's defaults.
     */
    private static ResourceInfo loadResourceInfo( HashMap dictionary) {
        final ResourceInfo resourceInfo = new ResourceInfo();

        if (dictionary.containsKey("FileName")){
            resourceInfo.setFileName((String) dictionary.get("FileName"));
        }

        if (dictionary.containsKey("ContentType")) {
            resourceInfo.setContentType((String)dictionary.get("ContentType"));
        }

        if (dictionary.containsKey("LastModifiedOn")) {
            resourceInfo.setLastModifiedOn((Calendar)(dictionary.get("LastModifiedOn")));
        }
        return resourceInfo;
    }
    // endregion

    @Override
    protected void willRemoveFile(String path) {
    }

    @Override
    protected String filePathFromCacheEntry(Object entry) {
        // Copied into a final local so the anonymous error block can include the raw entry in its
        // log line.
        final Object entryCopy = entry;
        // The entry must be the JSON string that storeData saved; if it fails to parse, the error
        // is logged and null is returned.
        HashMap json = JsonEngineUtility.deserialize((String)entry, new DataLayerErrorBlock() {
            @Override
            public void invoke(ReportPlusError error) {
                logger.error("Could not deserialize json {}", entryCopy);
            }
        });
        if (json == null) {
            return null;
        }

        return (String) (json.get(CACHE_ENTRY_PATH));
    }


}
