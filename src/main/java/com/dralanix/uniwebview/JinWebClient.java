/*
 * Serves web view requests from a file cache on disk, fetching over HTTP and storing a copy when
 * no usable copy exists. A plain-text record file holds one line per cached file. The constructor
 * loads that file into lstInfo, and InitMap indexes it by key in dicInfo, storing each entry's
 * list position. shouldInterceptRequest decides whether a URL is cacheable and trims the cache
 * with checkCacheLimit. It then reads the stored file or calls getDataByUrl, and appends or
 * rewrites the matching record line. Anything it does not serve goes to the base client.
 */
package com.dralanix.uniwebview;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class JinWebClient extends UniWebViewClient {

    
    /**
     * The first field is the key, which is also the cached file's name under cacheDir. An encoding
     * or version that is absent is written as the null tag.
     */
    final String InfoItemSplitTag = "\t\t"; //文件路径、mimeType、encode、fileVer
    final String NullTag = "null";
    private List<String>                lstInfo;
    private Map<String, InfoVal>        dicInfo; //file_path, mimeType, encode
    /**
     * Extensions without the dot, taken from careFileExt; only the keys matter. A URL with a query
     * string is cached only when its extension is in this set.
     */
    private Map<String, Integer>        dicFormat;
    private String                      cacheDir; 
    private String                      infoFilePath; 
    int MaxCacheFileNum = 10000;
    private boolean inCleaning = false;
    /**
     * The '?' must sit past this index for the URL to count as having a cacheable path, so very
     * short URLs with a query are never cached.
     */
    final int MinSourceURL_Len = 10;
    JinWebClient(UniWebViewDialog aViewDialog, String cacheDirPath, String infoName, int cacheFileNum, String careFileExt) {
        super(aViewDialog);
        lstInfo = null;
        infoFilePath = "";
        cacheDir = cacheDirPath;

        // The directory must exist before any file or record is written. The added slash lets keys
        // be appended directly to form file paths.
        MyFile.MakeSureDir(cacheDir);
        cacheDir += "/";
        infoFilePath = cacheDir + infoName;

        dicFormat = new HashMap<String, Integer>(10);
        if(careFileExt != null){
            // Example: "png;mp3;" splits into png, mp3 and a blank piece; blank pieces are skipped
            // and spaces around each name are removed.
            String[] formats = careFileExt.split(";");
            for(int i=0; i<formats.length; ++i)
                {
                    if(!formats[i].trim().isEmpty())
                    {
                        dicFormat.put(formats[i].trim(), 1);
                        MyLog(String.format("CareFormat:%s", formats[i]));
                    }
                }        
        }
        dicInfo = new HashMap<String, InfoVal>(200);

        MaxCacheFileNum = cacheFileNum;
        MyLog(String.format("MaxCacheFileNum:%d, info:%s, cache:%s", MaxCacheFileNum, infoName, cacheDir));

        // A missing record file gives an empty list because ReadAllLines catches its own read
        // errors, so a first run starts with no entries.
        try{
            // ReadAllLines drops empty lines, so the indexes in InfoVal.lineIndex match the
            // positions in lstInfo and not the raw file.
            lstInfo = MyFile.ReadAllLines(infoFilePath);
            MyLog("file count: " + lstInfo.size());
            InitMap();
        }
        catch(Exception e)
        {
            MyLog("Except:" + e.toString());
        }
    }

    private void MyLog(String log)
    {
        JfWrap.Log(log);
    }

    /**
     * Each line is trimmed and the trimmed text is stored back in lstInfo. A line with fewer than
     * four fields stays in the list and counts toward the limit, but it gets no map entry. When a
     * key repeats, the map keeps the last line's values.
     */
    private void InitMap(){
        int len = lstInfo.size();
        for (int i = 0; i<len; ++i){
            String line = lstInfo.get(i);
            String line_T = line.trim();
            if(line.length() != line_T.length()) { 
                line = line_T;
                lstInfo.set(i, line); 
            }
            // Limit 4 leaves any further separators inside the version field. Only encode and
            // version turn the null tag back into null; the MIME type is kept as written.
            String[] strs = line.split(InfoItemSplitTag, 4);
            if(strs.length > 3)
            {
                InfoVal val = new InfoVal();
                // lineIndex is this entry's line in lstInfo, so an update can rewrite that one line
                // in place.
                val.lineIndex = i;
                val.mimeType = strs[1];
                val.encode = strs[2].trim().compareTo(NullTag) == 0 ? null : strs[2].trim();
                val.fileVer = strs[3].trim().compareTo(NullTag) == 0 ? null : strs[3].trim();
                dicInfo.put(strs[0], val);
            }
        }
    }

    /**
     * Two nulls count as equal, so an unversioned URL matches an unversioned record.
     */
    private boolean isStrEqual(String one, String other){
        if(one == null && other == null) return true;

        if(one == null || other == null) return false;

        return one.compareTo(other) == 0;
    }

    class UrlResult{
        ByteArrayOutputStream stream;
        String mimeType;
        String encode;
    }

    class InfoVal{
        int     lineIndex;
        String  mimeType;
        String  encode;
        String  fileVer;
    }

    /**
     * Reads the whole body into memory. Returns null for any status other than 200 or on an I/O
     * error, and the caller then falls back to default handling. The encoding and type come from
     * the response headers and may be null.
     */
    private UrlResult getDataByUrl(String urlString) {
        
        ByteArrayOutputStream outputStream = null;
        UrlResult retRes = null;
        try {
            
            MyLog("无缓存Get:" + urlString);
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                outputStream = new ByteArrayOutputStream();
                try(InputStream inputStream = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
                retRes = new UrlResult();
                retRes.stream = outputStream;
                retRes.encode = connection.getContentEncoding();
                retRes.mimeType = connection.getContentType();
            } 
            else{
                MyLog("no 200:" + urlString);
                connection.disconnect();
            }
        } catch (IOException e) {
            MyLog("Except:" + e.toString());
            e.printStackTrace();
        }
        return retRes;
    }

    //超出限制时，清理最早的文件，只保留 3/4 * max 个
    private void checkCacheLimit(){
        int fileNum = lstInfo.size();
        if(fileNum >= MaxCacheFileNum) {
            int leftNum = MaxCacheFileNum * 3 / 4;
            int idx = fileNum - leftNum;

            if(idx >= 1 && !inCleaning) {
                inCleaning = true;
                MyLog("----------开始清理---------");
                for(int i=0; i<idx; ++i){
                    // Only the key field is needed to find the file to delete.
                    String[] fields = lstInfo.get(i).split(InfoItemSplitTag, 2);
                    if(fields.length > 0) {
                        MyFile.Del(cacheDir + fields[0]);
                        MyLog("清理:" + fields[0]);
                    }
                }
                MyLog("----------清理完成---------");

                // InitMap rebuilds the map so that it holds only the kept lines, each lineIndex
                // matching its new position.
                lstInfo = lstInfo.subList(idx, lstInfo.size());
                MyFile.WriteAllLines(infoFilePath, lstInfo);

                dicInfo.clear();
                InitMap();
                inCleaning = false;
            }
        }
    }

    /**
     * Synchronized, so only one request at a time changes this client's list, map and record file.
     */
    @Override
	public synchronized WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        int index = url.indexOf("?");
        //无参数的 url 直接缓存，带参数的只缓存关注格式，参数作为版本
        boolean cache = index < 0; 

        try{
            String sourceVer = null;
            String sourceUrl = null;
            String format = null;
            // The do/while(false) lets break jump past the rest once a cared-for format is found.
            do {
                if(index > MinSourceURL_Len && url.length() > MinSourceURL_Len) {    
                    sourceUrl = url.substring(0, index);
                    int formatIdx = sourceUrl.lastIndexOf(".");
                    if(formatIdx > 0 && formatIdx < index)
                    {
                        format = sourceUrl.substring(formatIdx + 1);
                        if(dicFormat.containsKey(format)){
                            sourceVer = url.substring(index + 1).trim();
                            cache = true;
                            MyLog("符合需求格式的url:" + url);
                            break;
                        }
                    }
                }
    
            } while (false);

            //只缓存 GET 请求
            cache &= !inCleaning;
            cache &= request.getMethod().equalsIgnoreCase("GET");
            if(cache) {
                // Cleaning runs before the lookup, so the key is looked up in the rebuilt map.
                checkCacheLimit();
    
                String key = sourceUrl == null ? url : sourceUrl;
                // The scheme is dropped and slashes become underscores to form a flat file name,
                // for example host_a_b.png. The query is not part of the key, so a new version
                // overwrites the same file.
                key = key.substring(key.indexOf("://") + 3);
                key = key.replace("/", "_");
                
                InfoVal infoVal = dicInfo.get(key);

                String filePath = cacheDir + key;

                ByteArrayOutputStream stream = null;
                do {
                    //已缓存，且版本不异且文件存在
                    if(infoVal != null && isStrEqual(infoVal.fileVer, sourceVer)) {
                        
                        // A record whose file is missing falls through to a fresh download. If
                        // reading the file fails, stream stays null and the request goes to the
                        // base client without a download.
                        if(MyFile.IsFileExist(filePath))
                        {
                            stream = MyFile.getFileStream(filePath);
                            MyLog("读缓存:" + key);
                            break;
                        }
                    }

                    UrlResult urlResult = getDataByUrl(url);

                    if(urlResult != null)
                    {
                        do {
                            stream = urlResult.stream;
                            // The bytes are stored before the record is added or updated.
                            MyFile.WriteFile(filePath, stream);
                            
                            InfoVal nowInfo = new InfoVal();
                            nowInfo.encode = urlResult.encode;
                            nowInfo.mimeType = urlResult.mimeType;
                            nowInfo.fileVer = sourceVer;

                            String newLine = key + InfoItemSplitTag + urlResult.mimeType;
                            newLine += InfoItemSplitTag + (urlResult.encode == null ? NullTag : urlResult.encode);
                            newLine += InfoItemSplitTag + (sourceVer == null ? NullTag : sourceVer);
                            // Trimming matches the trimmed lines InitMap produces when the file is
                            // reloaded.
                            newLine = newLine.trim();
                            
                            dicInfo.put(key, nowInfo);

                            //新记录追加到文件，已有记录时替换文件内对应行
                            if(infoVal == null){
                                MyFile.AddLine(infoFilePath, newLine);
                                infoVal = nowInfo;
                                // The index is the list size before the add, which is the new
                                // line's position; the list and the file each grow by one line.
                                infoVal.lineIndex = lstInfo.size();
                                lstInfo.add(newLine);
                            }
                            else{
                                nowInfo.lineIndex = infoVal.lineIndex;
                                // The line is rewritten if any field differs. The map
                                // already holds the new values.
                                if((!isStrEqual(infoVal.mimeType, nowInfo.mimeType) || 
                                    !isStrEqual(infoVal.encode, nowInfo.encode) ||
                                    !isStrEqual(infoVal.fileVer, nowInfo.fileVer))){
                                    
                                    // The index is checked against the list size before the line
                                    // is replaced. The whole record file is then rewritten from
                                    // lstInfo.
                                    if(lstInfo.size() > infoVal.lineIndex)
                                    { 
                                        lstInfo.set(infoVal.lineIndex, newLine);
                                        MyFile.WriteAllLines(infoFilePath, lstInfo); 
                                    }
                                }
                                infoVal = nowInfo;
                            }

                        } while (false);
                        break;
                    }
                } while (false);
                
                // A null stream means the fetch or the file read failed, and the request falls
                // through to the base client.
                if(stream != null)
                {
                    // On a cache hit this uses the stored type and encoding. On a fetch, infoVal
                    // is the new record.
                    return new WebResourceResponse(infoVal.mimeType, infoVal.encode, new ByteArrayInputStream(stream.toByteArray()));
                    
                }
            }
        }
        catch(Exception e){
            // Any error during caching is logged, and the request is handed to the base client.
            MyLog("Except:" + e.toString());
            e.printStackTrace();
        }
        MyLog("default:" + url);
		return super.shouldInterceptRequest(view, request);
	}

    
}
