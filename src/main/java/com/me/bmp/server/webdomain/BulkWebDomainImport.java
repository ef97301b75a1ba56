/*
 * Validates an uploaded web-domain CSV and queues a background import of it, with progress kept as
 * per-customer parameters keyed by the file id. processWebDomainImport checks size, detected
 * content type and an optional group, then calls validateCSV, which reads the file as UTF-8,
 * enforces one domain per row, drops duplicates and writes the distinct domains to a temporary
 * file whose path is handed to the scheduled task. The total and an in_progress status are stored
 * before the task is scheduled. getCsvImportStatus reads those parameters back and deletes them
 * once the status is success or failed.
 */
package com.me.bmp.server.webdomain;

import au.com.bytecode.opencsv.CSVReader;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.apache.tika.Tika;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulkWebDomainImport  {

	private static final String UTF8_BOM = "\uFEFF";

    public  Logger logger = Logger.getLogger("BMPProfileConfigLogger");
    private CSVReader csvReader = null;
    private ArrayList<String[]> csvContents;
    WebDomainsUtil domainUtil = new WebDomainsUtil();
    public JSONArray   json = new JSONArray();

    /**
     * Decodes only the first line as UTF-8 and checks for the byte order mark character at its
     * start; the stream is closed afterwards, so callers must pass a fresh one.
     */
    public boolean isBOMPresent(InputStream input) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(input,"UTF8"));
        boolean bomPresent = false;
        String firstLine = reader.readLine();
        if(firstLine != null && firstLine.startsWith(UTF8_BOM)){
            bomPresent = true;
        }
        reader.close();
        return bomPresent;
    }

    /**
     * Whether the whole input decodes as UTF-8. Closes the stream.
     */
    public boolean isUTFencoding(InputStream input) throws IOException
    {
        boolean isUTFencoding = false;

        try (input) {
            // A decoder from newDecoder reports malformed input as CharacterCodingException
            // instead of replacing it, so the flag becomes true only if every byte decodes.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(input.readAllBytes()));
            isUTFencoding = true;
        } catch (CharacterCodingException e) {
        }
          return isUTFencoding;

    }
    
	/**
	 * The message must carry WEBDOMAIN_GROUP_NAME and CSV_FILE_ID, since getString and getLong
	 * throw when either is missing; the result is the status snapshot from getCsvImportStatus for
	 * this file id.
	 */
	public JSONObject processWebDomainImport(JSONObject message) throws Exception {
		
		String groupName = message.getString("WEBDOMAIN_GROUP_NAME");
        Properties taskProps = new Properties();
        Long fileId = message.getLong("CSV_FILE_ID");
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        String moduleName = "BrowserManager";
		FileAccess fileAccess = new FileAccess();
        String filePath = fileAccess.getFilePath(fileId, customerID, moduleName);
        
        if (filePath == null || filePath.isEmpty()) {
        	logger.log(Level.WARNING, "File path is empty because of invalid file id");
        	throw new APIException("IAM0003", "Invalid File id");
        }
        
        long size = ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);
        // The limit is 30 MiB, 30 * 1024 * 1024 = 31,457,280 bytes; a file of exactly that size is
        // still accepted.
        if(size > 30 * 1024 * 1024){
        	throw new APIException(Response.Status.BAD_REQUEST, null, "bmp.api.error.file_size_exceeded");
        }
        
        InputStream fileInputStream = ApiFactoryProvider.getFileAccessAPI().readFile(filePath);
        
        Tika tika=new Tika();
        // Detection consumes this stream, so it is closed here and validateCSV reopens the file.
        String contentType = tika.detect(fileInputStream);
        fileInputStream.close();
        if(!contentType.equalsIgnoreCase("text/csv") && !contentType.equalsIgnoreCase("text/plain"))
        	throw new APIException(Response.Status.BAD_REQUEST, null, "bmp.api.error.InvalidCSVFileFormat");
        
        // The group id is optional; when present it is checked before anything is queued and then
        // passed to the task.
        if(message.has("webdomain-group_id")){
        	//Validate whether group id is valid or not
        	new WebDomainsUtil().validateIfGroupIsFound (new HashSet(Arrays.asList(message.getLong("webdomain-group_id"))));
     	   	taskProps.put("webdomain-group_id", message.getLong("webdomain-group_id"));
        	
        } 
		
        // Same path, named after the file id, that validateCSV writes; the task gets it through
        // file_path.
        String domainListPath = new File(System.getProperty("server.home")).getCanonicalPath() + File.separator + "api_temp_downloads" + File.separator + "webdomains_" + fileId + ".csv";
        
        taskProps.put("file_path", domainListPath);
        taskProps.put("file_id", fileId);
        taskProps.put("WEBDOMAIN_GROUP_NAME", groupName);
        taskProps.put("DESCRIPTION", message.optString("DESCRIPTION"));
        // The task properties carry the caller's user id and customer id because the task runs
        // asynchronously, outside this request.
        taskProps.put("userId", DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
        taskProps.put("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
        
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "ImportCsvFile");
        taskInfoMap.put("schedulerTime", System.currentTimeMillis());
        taskInfoMap.put("poolName", "bspPool");
        
        // Any failure here, including the two count checks, deletes the temporary domain file
        // before rethrowing. Example: 1,001 distinct domains gives SiteCountExceeded, and a file
        // whose first cells are all blank counts 0 and gives file_empty.
        int lines=0;
        try{
        	lines = validateCSV(filePath, fileId);
        	if(lines > 1000){
        		throw new APIException(Response.Status.BAD_REQUEST, null, "bmp.api.error.SiteCountExceeded");
        	}
        	if( lines == 0 ) {
        		throw new APIException(Response.Status.BAD_REQUEST, null, "bmp.api.error.file_empty");
        	}
        }catch(Exception ex){
        	ApiFactoryProvider.getFileAccessAPI().deleteFile(domainListPath);
        	throw ex;
        }
     	   
     	// These entries are written before the task is scheduled, so the status read below already
     	// sees the total and in_progress.
     	BSPUtil.addOrUpadteBSPParamsToCustRel("csv_total_"+String.valueOf(fileId), String.valueOf(lines), customerID);
     	BSPUtil.addOrUpadteBSPParamsToCustRel("csv_status_"+String.valueOf(fileId), "in_progress", customerID);
     	
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.bmp.server.config.task.ImportDomainsFromCsvTask", taskInfoMap, taskProps);
        
        JSONObject request = new JSONObject();
		request.put("summar_id", fileId);
		
		return getCsvImportStatus(request);
        
	}

	/**
	 * Returns the count of distinct non-empty first-column values and writes them one per line to
	 * webdomains_<fileId>.csv; three streams are opened on the file because each of the two checks
	 * closes the one it gets.
	 */
	public int validateCSV(String filePath, Long fileId) throws Exception{
		InputStream inputStream = ApiFactoryProvider.getFileAccessAPI().getInputStream(filePath);

		boolean bomPresent = isBOMPresent(ApiFactoryProvider.getFileAccessAPI().getInputStream(filePath));
		boolean isUTFencoding = isUTFencoding(ApiFactoryProvider.getFileAccessAPI().getInputStream(filePath));
		
		String domainListPath = new File(System.getProperty("server.home")).getCanonicalPath() + File.separator + "api_temp_downloads" + File.separator + "webdomains_" + fileId + ".csv";
		// The condition reduces to UTF-8 without a BOM: a file that decodes as UTF-8 but starts
		// with the byte order mark goes to the rejection branch, as does any file that is not
		// valid UTF-8.
		if ( isUTFencoding && !(bomPresent == true && isUTFencoding == true) ) {
            InputStreamReader is = new InputStreamReader(inputStream,"UTF-8");
            BufferedReader reader = new BufferedReader(is);
            BSPCSVReader bspcsvReader = new BSPCSVReader(reader);
            StringBuffer stringBuffer=new StringBuffer();
            String[] row;
            int lines=0;
            HashSet<String> webdomainList = new HashSet<String>();
            
            try{
            	while(true){
            		if(bspcsvReader.hasNext) {
            			row = bspcsvReader.readNext();
            			if (row != null) {
            				if ( row[0].equals(".") ) {
                                throw new APIException(Response.Status.BAD_REQUEST, null, "bmp.api.error.InvalidCSVUrl");
                            }
                            // A multi-column row must start with a non-empty cell and, ignoring
                            // empty cells, hold a single distinct value. Example: [a.com, , a.com]
                            // reduces to {a.com} and passes; [a.com, b.com] gives two values and
                            // is rejected; a single-column empty row is skipped quietly.
                            if ( (row[0].equals("")) && row.length>1 )  {
                                throw new APIException(Response.Status.BAD_REQUEST, null, "bmp.api.error.InvalidCSVFileFormat");
                            }
                            if ( row.length > 1 )  {
                                HashSet<String> list = new HashSet<String>();
                                list.addAll(Arrays.asList(row));
                                list.remove("");
                                if ( list.size()>1 || list.isEmpty() ) {
                                    throw new APIException(Response.Status.BAD_REQUEST, null, "bmp.api.error.InvalidCSVFileFormat");
                                }
                            }

                            // Only the first occurrence of each domain is written and counted, so
                            // the returned count excludes duplicates; comparison is exact, so
                            // values differing in case count separately.
                            if( !row[0].equals("") && webdomainList.add(row[0]) )  {
                            	stringBuffer.append(row[0]+"\n");
                                lines++;
                            }
                        }else{
                            // readNext has already cleared hasNext on a null row, so the loop
                            // breaks on its next pass.
                            bspcsvReader.hasNext=false;
                        }
                    } else{
                        break;
                    }
                }
            	// The temporary file is written only after every row passes; an exception from any
            	// row skips the write.
            	ApiFactoryProvider.getFileAccessAPI().writeFile(domainListPath, stringBuffer.toString().getBytes(StandardCharsets.UTF_8));

            }catch(Exception ex){
                throw ex;
            }
            finally{
            // Closing the buffered reader also closes the underlying file stream.
            if( reader != null){
                reader.close();
            }
            }
            return lines;

    	}
    	else {
    		// The rejection branch closes the unused stream before throwing.
    		inputStream.close();
    		logger.log(Level.WARNING, "encode_error CSV file not utf-8 encoded");
    		throw new APIException(Response.Status.BAD_REQUEST, null, "bmp.api.error.InvalidCSVFileFormat");
    	}
           
	}
	
	/**
	 * A missing or zero summar_id gives a list of every csv_status_ entry for the current
	 * customer; otherwise the four parameters of that one import are returned.
	 */
	public JSONObject getCsvImportStatus(JSONObject request) throws DataAccessException, JSONException{
		Long id = request.optLong("summar_id");
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		JSONObject response = new JSONObject();
		
		if ( id != null && id != 0) {
			response.put("total", BSPUtil.getBSPParamsToCustRelFromDB("csv_total_"+String.valueOf(id), customerId));
			response.put("progress", BSPUtil.getBSPParamsToCustRelFromDB("csv_progress_"+String.valueOf(id), customerId));
	     	String status = String.valueOf(BSPUtil.getBSPParamsToCustRelFromDB("csv_status_"+String.valueOf(id), customerId));
	     	response.put("remarks", BSPUtil.getBSPParamsToCustRelFromDB("csv_error_"+String.valueOf(id), customerId));
	     	response.put("status", status);
	     	
	     	// Once an import has reached success or failed, the first status read removes its four
	     	// entries, so later reads of the same id no longer find them.
	     	if (status.equalsIgnoreCase("success") || status.equalsIgnoreCase("failed")) {
	     		BSPUtil.removeBSPParamsToCustRel("csv_error_"+String.valueOf(id), customerId);
	     		BSPUtil.removeBSPParamsToCustRel("csv_total_"+String.valueOf(id), customerId);
	     		BSPUtil.removeBSPParamsToCustRel("csv_progress_"+String.valueOf(id), customerId);
	     		BSPUtil.removeBSPParamsToCustRel("csv_status_"+String.valueOf(id), customerId);
	     	}
		} else {
			JSONArray jsonArr = new JSONArray();
			DataObject dataObject = DataAccess.get("BSPParamsToCustRel",new Criteria(Column.getColumn("BSPParamsToCustRel", "PARAM_NAME"), "csv_status_", QueryConstants.STARTS_WITH).and(new Criteria(Column.getColumn("BSPParamsToCustRel", "CUSTOMER_ID"),customerId ,QueryConstants.EQUAL)));
	     	Iterator itr = dataObject.getRows("BSPParamsToCustRel");
	     	while(itr.hasNext()) {
	     		Row row = (Row) itr.next();
	     		// Splitting on the prefix leaves an empty first element, so for csv_status_42 the
	     		// id is "42".
	     		String[] str = ((String)row.get("PARAM_NAME")).split("csv_status_");
				JSONObject json = new JSONObject();
				json.put("Id", str[1]);				
				json.put("status",row.get("PARAM_VALUE"));
				jsonArr.put(json);
	     	}
	     	response.put("csv_details", jsonArr);
			
		}
		return response;
	}

}
