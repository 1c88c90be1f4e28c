/*
 * Downloads and applies a chain of patch zips, then starts the game. doLoadGame starts a
 * HotUpdateTask that fetches the JSON manifest once, indexes its code_list by vercode, and looks
 * up the entry after the stored curr_vercode. If there is one, its zip is downloaded, unpacked and
 * recorded, and a new task repeats the check. When no later version exists, runGame passes control
 * to MainActivity. Manifest fields, the version map, isDownLoad and currStep live on HotUpdate, so
 * every chained task shares them.
 */
package com.melveren.mafialife;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotUpdate {


    /**
     * Read from the mafialife.updateJsonUrl system property when this object is constructed;
     * doLoadGame passes the current value to the task.
     */
    public String jsonUrl = System.getProperty("mafialife.updateJsonUrl", "http://203.0.113.10:8102/update/gameEnInfo.json");
    /**
     * Set from the manifest on the first successful parse. codeUrl is the base that a version's
     * versionname and .zip are appended to, and updateUrl picks the patch subdirectory and is
     * passed to runGame.
     */
    private String updateUrl,codeUrl,IsUseHttps,currGameVer;
    private String preloadPath = "";
	private Context context = null;
    private String gameId ="";
	private ProgressBar progressBar = null;
	public HotUpdate(Context context,String gameid) {
		this.context = context;
		this.gameId = gameid;
	}
	/**
	 * Becomes true only after every manifest field has parsed, so later chained tasks skip the
	 * fetch and go straight to checkVersion.
	 */
	private Boolean isDownLoad = false;
	/**
	 * Label such as ver12, used in the progress text.
	 */
	private String downLoadCode = "";
	public void setProgressBar(ProgressBar e) {
		progressBar = e;
	}

	private TextView tv;
	public void setTxtView(TextView e) {
        tv = e;
    }
	public void doLoadGame(){
        // Per-game directory under internal storage; the same path goes to every chained task and
        // to runGame.
        preloadPath = context.getFilesDir().getPath() + "/supergame_"+gameId+"/.game/";
        task = new HotUpdateTask(jsonUrl,preloadPath);
        task.execute();
	}
	HotUpdateTask task;

	private String serverUrl = "";
	/**
	 * Filled only once, keyed by vercode; when vercodes repeat, the later array entry wins.
	 */
	private Map<String, JSONObject> codelistmap =DensityUtil.newConcurrentHashMap();

	/*检查json数据并下载、解压更新补丁，返回执行结果*/
	public class HotUpdateTask extends AsyncTask<Integer, Integer, String> {

		private String jsonUrl = "";
		private String preloadPath = "";
		public HotUpdateTask(String jsonUrl,String path) {
			this.jsonUrl = jsonUrl;
			this.preloadPath = path;
		}
		@Override
		protected String doInBackground(Integer... params) {
            try {
                if (!isDownLoad) {
                    // getGameJson returns an empty string on any failure, so the JSONObject
                    // constructor throws and the task reports json_error.
                    String jsonretstr = getGameJson();
                    JSONObject json = new JSONObject(jsonretstr);
                    String codeURL = json.getString("code_url");
                    String updateURL = json.getString("update_url");
                    String currVersion = json.getString("LEGEND_VERSION");
                    String IsUseHttps = json.getString("IsUseHttps");
                    String serverURL = json.getString("serverurl");
                    JSONArray jsonArray = json.getJSONArray("code_list");
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject tmp = jsonArray.getJSONObject(i);
                            codelistmap.put(tmp.getString("vercode"), tmp);
                        }
                    }
                    currGameVer = currVersion;
                    Log.i("", "currGameVer:" + currGameVer);
                    HotUpdate.this.IsUseHttps = IsUseHttps;
                    codeUrl = codeURL;
                    updateUrl = updateURL;
                    serverUrl = serverURL;
                    isDownLoad = true;
                }
                // Uses the field rather than the local so that chained runs, which skip parsing,
                // still have the base URL.
                return checkVersion(codeUrl);
            }catch (Exception e){
                Log.i("", "Exception "+e.toString());
                return "json_error";
            }
		}

		/*检查版本,userver：服务器中是配置传过来的路径*/
		private String checkVersion(String userver) {

			// curr_vercode falls back to AppUtils.defaultVersionCode on the first run.
			SharedPreferences mPreferences = context.getSharedPreferences(AppUtils.appGameID,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mPreferences.edit();
            String currver = "";
            boolean isUpdate = false;
            JSONObject datastr = null;
            String dver = "";
            try {
                currver = mPreferences.getString("curr_vercode", AppUtils.defaultVersionCode);
                datastr = getNextVersion(currver);
                if (datastr != null) {
                    dver = datastr.getString("vercode");
                    if (!dver.isEmpty() && !dver.equals(currver) && !(dver.equals("")))//服务器最新版本与本地版本不相等，更新
                    {
                        isUpdate = true;
                        downLoadCode = "ver" + dver;
                        // Example: codeUrl ending in /patch/ with versionname v12 becomes
                        // /patch/v12.zip.
                        userver = userver + datastr.getString("versionname") + ".zip";
                    }
                }
                if (isUpdate) {
                    try {
                        String filePath = preloadPath + AppUtils.getFileDirByUrl(updateUrl);
                        File path = new File(filePath);
                        if (!path.exists()) {
                            path.mkdirs();
                        }
                        String zipPath = getGameZip(userver, filePath);
                        unzip(zipPath, filePath);

                        // Advancing curr_vercode here makes the next chained task look up the
                        // version after dver.
                        if (!zipPath.equals("")) {
                            mEditor.putString("curr_vercode", dver);
                            mEditor.putString("code_url", userver);
                            mEditor.putString("update_url", updateUrl);
                            mEditor.commit();
                        }
                        // update_run makes onPostExecute start another task, so the chain moves
                        // one version per task until getNextVersion returns null.
                        return "update_run";
                    } catch (Exception e) {
                        Log.i("", "Exception " + e.toString());
                        return "download_or_unzip_error";
                    }
                } else
                    return "direct_run";
            }catch (Exception e){
                Log.i("", "Exception "+e.toString());
                return "download_or_unzip_error";
            }
		}

		//获得下一个版本信息
		private JSONObject getNextVersion(String currver) {
            JSONObject resJson = null;
		try {
			if (codelistmap.size() <= 0) {
				return resJson;
			}
			if (codelistmap.containsKey(currver)) {
				JSONObject nextover = codelistmap.get(currver);
				String nextcode = nextover.getString("nextcode");
				if (!nextcode.isEmpty() && codelistmap.containsKey(nextcode)) {
					return codelistmap.get(nextcode);
				} 
			}
		}catch (Exception e) {
            Log.i("", "Exception "+e.toString());
        }
		return resJson;
	}


		//下载完之后跳转逻辑
		@Override
		protected void onPostExecute(String result) {
			currStep = 0;
			// Either error result stops here, with no new task and no runGame.
			if(!result.equals("json_error") && !result.equals("download_or_unzip_error")){
				if("update_run".equals(result)){ //下载补丁
					// An AsyncTask instance runs only once, so each step needs a fresh task.
					task = new HotUpdateTask(jsonUrl,preloadPath);
					task.execute();
				}else{
					runGame(updateUrl);
				}
			}
		}
        /**
         * 参数为publishProgress传入的进度百分比
         */
        @Override
        protected void onProgressUpdate(Integer... progresses) {
            super.onProgressUpdate(progresses);
            // setProgressBar and setTxtView must have been called before any progress is
            // published.
            progressBar.setProgress(progresses[0]);

			// currStep is written on the worker thread: 1 in getGameZip and 2 in unzip.
			if(currStep==1){
				tv.setText("正在下载"+downLoadCode+"补丁..."+ progresses[0] + "%");
			}else if(currStep==2){
				tv.setText("正在解压"+downLoadCode+"资源中(此过程不消耗流量)"+ progresses[0] + "%");
			}
		}

		/**
		 * Sends a GET with 30-second connect and read timeouts; a non-200 status or any exception
		 * is only printed and yields an empty string.
		 */
		public String getGameJson(){
            HttpURLConnection conn = null;
            String retString = "";
		try {
				URL url = new URL(this.jsonUrl);
				conn = (HttpURLConnection ) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
				int rescode = conn.getResponseCode();
				if(rescode == HttpURLConnection.HTTP_OK){
					InputStream in = conn.getInputStream();
					retString = getStringFromInputStream(in);
				} else {
					throw new NetworkErrorException("response status is "+ rescode);
				}
			} catch (Exception e) {
            e.printStackTrace();
			} finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
		return retString;
	}
        /**
         * 将InputStream 转换成 String
         * @param in InputStream
         * @return String
         * @throws IOException
         */
        private String getStringFromInputStream(InputStream in) throws IOException {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[4096];
        int len = -1;
        // Reads to end of stream; toString decodes with the platform default charset.
        while ((len = in.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
		in.close();
		String result = outStream.toString();
		outStream.close();
		return result;
	}
        /**
         * 下载补丁包，返回本地zip文件路径
         * @param url
         * @param filePath
         * @return
         */
        public String getGameZip(String url,String filePath) throws Exception {
            HttpURLConnection conn =null;
            String zipFilePath = "";
        try {
				URL mUrl = new URL(url);
				conn = (HttpURLConnection) mUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            int contentLength = conn.getContentLength();
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[4096];
            // Always written as game.zip inside the target directory, replacing any earlier file.
            zipFilePath = filePath + "/game.zip";
            File zipFile = new File(zipFilePath);
            try (in; FileOutputStream out = new FileOutputStream(zipFile)) {
                int readed = 0;
                int length = 0;
                currStep = 1;
                while ((length = in.read(buffer)) > 0) {
                    readed += length;
                    out.write(buffer, 0, length);
                    // Example: 2048 of 8192 bytes read gives 25.
                    publishProgress((int) ((readed / (float) contentLength) * 100));
                }
            }
        }  catch (Exception e) {
            Log.e("", e.toString());
            throw e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
		return zipFilePath;
	}
        /**
         * 解压文件
         * @param zipPath
         * @param descDir
         */
        public void unzip(String zipPath, String descDir) throws Exception {
        try {
            currStep = 2;
            ZipFile zf = new ZipFile(zipPath);
            File zipFile = new File(zipPath);
			int size = 0;
			// The first pass sums uncompressed entry sizes to get the total that the percentage
			// uses.
			Enumeration<? extends ZipEntry> countEntries  = zf.entries();
			while (countEntries.hasMoreElements()) {
				ZipEntry zipEntry = countEntries.nextElement();
				size += zipEntry.getSize();
			}
			int readedsize = 0;
			Enumeration<? extends ZipEntry> entries  = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
                // Example: entries of 300 and 700 bytes report 30, then 100.
                readedsize += unzipEntry(zf, entry, descDir);
                publishProgress((int) ((readedsize / (float) size) * 100));
            }
            zf.close();
            // The zip is deleted only after every entry extracts; an exception skips the deletion.
            zipFile.delete();
        } catch (Exception e) {
            Log.e("", e.toString());
            throw e;
        }
	}
        /**
         * 解压单个条目，返回写入的字节数
         * @param zipFile
         * @param entry
         * @param outputDir
         * @return
         */
        private int unzipEntry(ZipFile zipFile, ZipEntry entry,
            String outputDir) throws Exception {
			int wbytes = 0;
        try {
            // Backslash separators in entry names are turned into slashes before the path is
            // resolved.
            File outputFile = new File(outputDir, androidPath(entry.getName()));
            // 拒绝解压到目标目录之外的条目
            String rootPath = new File(outputDir).getCanonicalPath() + File.separator;
            if (!outputFile.getCanonicalPath().startsWith(rootPath)) {
                throw new Exception("");
            }
            // Directory entries only create the directory and count zero bytes.
            if (entry.isDirectory()) {
                makeRoot(outputFile);
                return 0;
            }
            makeRoot(outputFile.getParentFile());

            try (InputStream in = zipFile.getInputStream(entry);
                 FileOutputStream out = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[4096];
                int rbytes = 0;
                while ((rbytes = in.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, rbytes);
                    wbytes += rbytes;
                }
            }
        } catch (Exception e) {
            Log.e("", e.toString());
            throw e;
        }
        return wbytes;
    }

        /**
         * 转换路径
         * @param path
         * @return
         */
        private String androidPath(String path) {
        return path.replace('\\', '/');
    }

        /**
         * 创建文件夹
         * @param root
         * @throws Exception
         */
        private void makeRoot(File root) throws Exception {
        // An existing path passes; if mkdirs fails, an exception aborts the entry.
        if (!root.exists()) {
            if (!root.mkdirs()) {
                throw new Exception("");
            }
        }
    }
    }

    //执行完毕后回到主游戏绑定的activity中

	public void runGame(String link) {
		((MainActivity)context).runGameAfterHotUpdate(link,preloadPath,serverUrl);
	}
	/**
	 * Written on the worker thread, read in onProgressUpdate, and reset to 0 in onPostExecute.
	 */
	private int currStep = 0; //当前步骤，1为下载补丁，2为解压资源

}
