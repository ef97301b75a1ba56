/*
 * Scheduled cleanup that purges browser download history older than a configurable number of days.
 * executeTask computes a cutoff timestamp, deletes aged ResourceToWebDomains and DownloadsInfo
 * rows, then removes FileInfo rows and several types of Sites rows that no remaining row
 * references. The order matters, because each orphan check relies on the earlier deletes having
 * already removed the referencing rows. Failures are caught and logged, so a failed step skips the
 * remaining steps without propagating to the scheduler.
 */
package com.me.bmp.server.scheduler.task.cleanup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BSPDownloadHistoryCleanTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger(BSPDownloadHistoryCleanTask.class.getName());

    @Override
    public void executeTask(final Properties props) {
        LOGGER.log(Level.FINE, "BSPDownloadHistoryCleanTask and properties {0}", props);
        // Default retention is 30 days, negated so that adding it to the current date moves the
        // calendar backwards.
        int period = 30 * -1;
        if(SyMUtil.getSyMParameter("bsp_history_deletion_period")!=null){
            // The stored parameter overrides the default; for example "7" gives -7. A non-numeric
            // value throws NumberFormatException, which the generic catch below logs, and then no
            // deletes run.
            period = Integer.parseInt(SyMUtil.getSyMParameter("bsp_history_deletion_period")) * -1;
        }
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, period);
        // Cutoff in epoch milliseconds; run at day D with period -30, rows whose timestamps fall
        // before D minus 30 days, at the current time of day, qualify.
        Long timeLimit = cal.getTimeInMillis();                
//deleting older records in ResourceToWebDomains:-
        try{

            Criteria cri=new Criteria(Column.getColumn("ResourceToWebDomains","UPDATED_TIME"),timeLimit,QueryConstants.LESS_THAN);
            DataAccess.delete("ResourceToWebDomains", cri);

            // A download row is removed only when both its end time and its start time precede the
            // cutoff.
            Criteria crit=new Criteria(Column.getColumn("DownloadsInfo","END_TIME"),timeLimit,QueryConstants.LESS_THAN).and(new Criteria(Column.getColumn("DownloadsInfo", "START_TIME"),timeLimit,QueryConstants.LESS_THAN));
            DataAccess.delete("DownloadsInfo", crit);

            DeleteQuery deQ = new DeleteQueryImpl("FileInfo");
            // The left join plus a null DownloadsInfo.FILE_ID selects files that no remaining
            // download references, so this must run after the DownloadsInfo delete above.
            deQ.addJoin(new Join("FileInfo", "DownloadsInfo", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.LEFT_JOIN));
            deQ.setCriteria(new Criteria(Column.getColumn("DownloadsInfo","FILE_ID"),null,QueryConstants.EQUAL));
            DataAccess.delete(deQ);
            
//deleting sites of each type that are no longer referenced
            DeleteQuery dq= new DeleteQueryImpl("Sites");
            dq.addJoin(new Join("Sites","WebDomainDetails",new String[]{"SITE_ID"},new String[]{"WEB_DOMAIN_DETAILS_ID"},Join.INNER_JOIN));
            dq.addJoin(new Join("WebDomainDetails","ResourceToWebDomains",new String[]{"WEB_DOMAIN_DETAILS_ID"},new String[]{"WEB_DOMAIN_ID"},Join.LEFT_JOIN));
            dq.addJoin(new Join("WebDomainDetails","DownloadsInfo",new String[]{"WEB_DOMAIN_DETAILS_ID"},new String[]{"DOWNLOAD_URL_ID"},Join.LEFT_JOIN));
            // This second join to DownloadsInfo, aliased ReferredDownload, matches on the referrer
            // URL, so the criteria can test download-URL use and referrer use separately.
            dq.addJoin(new Join("WebDomainDetails","DownloadsInfo",new String[]{"WEB_DOMAIN_DETAILS_ID"},new String[]{"REFERRER_URL_ID"},"WebDomainDetails","ReferredDownload",Join.LEFT_JOIN));
            // Only sites of type 64008 are deleted, and only when their domain details are
            // referenced by no resource mapping, no download URL and no referrer URL.
            Criteria crite=new Criteria(Column.getColumn("Sites","SITE_TYPE"),Integer.valueOf(64008),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ResourceToWebDomains","WEB_DOMAIN_ID"), null, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("DownloadsInfo","DOWNLOAD_URL_ID"), null, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("ReferredDownload","REFERRER_URL_ID"), null, QueryConstants.EQUAL));
            dq.setCriteria(crite);
            DataAccess.delete(dq);
                        
            DeleteQuery del = new DeleteQueryImpl("Sites");
            del.addJoin(new Join("Sites","WebDomains",new String[]{"SITE_ID"},new String[]{"WEB_DOMAIN_ID"},Join.INNER_JOIN));
            del.addJoin(new Join("WebDomains","WebDomainDetails",new String[]{"WEB_DOMAIN_ID"},new String[]{"WEB_DOMAIN_ID"},Join.LEFT_JOIN));
            // Deletes sites of type 64004 whose WebDomains row has no matching WebDomainDetails
            // row.
            del.setCriteria(new Criteria(Column.getColumn("Sites","SITE_TYPE"),Integer.valueOf(64004),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WebDomainDetails","WEB_DOMAIN_ID"), null, QueryConstants.EQUAL)));
            DataAccess.delete(del);
            
            DeleteQuery dQuery = new DeleteQueryImpl("Sites");
            dQuery.addJoin(new Join("Sites","WebDomains",new String[]{"SITE_ID"},new String[]{"WEB_DOMAIN_ID"},Join.INNER_JOIN));
            dQuery.addJoin(new Join("WebDomains","WebDomainGroupMapping",new String[]{"WEB_DOMAIN_ID"},new String[]{"GROUP_ID"},Join.LEFT_JOIN));
            // Sites of type 64002 are removed when no WebDomainGroupMapping row has their domain
            // ID as GROUP_ID.
            dQuery.setCriteria(new Criteria(Column.getColumn("Sites","SITE_TYPE"),Integer.valueOf(64002),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WebDomainGroupMapping","GROUP_ID"), null, QueryConstants.EQUAL)));
            DataAccess.delete(dQuery);
            
            DeleteQuery query = new DeleteQueryImpl("Sites");
            query.addJoin(new Join("Sites","WebDomains",new String[]{"SITE_ID"},new String[]{"WEB_DOMAIN_ID"},Join.INNER_JOIN));
            query.addJoin(new Join("WebDomains","WebDomainGroupMapping",new String[]{"WEB_DOMAIN_ID"},new String[]{"GROUP_ID"},Join.LEFT_JOIN));
            // The same group-mapping orphan check as above, applied to sites of type 64001.
            query.setCriteria(new Criteria(Column.getColumn("Sites","SITE_TYPE"),Integer.valueOf(64001),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WebDomainGroupMapping","GROUP_ID"), null, QueryConstants.EQUAL)));
            DataAccess.delete(query);
            
        }catch(DataAccessException ex){
            // Both handlers log and return, so the deletes after a failed one wait for the next
            // scheduled run.
            Logger.getLogger(BSPDownloadHistoryCleanTask.class.getName()).log(Level.SEVERE, null, ex);           
         }catch(Exception e){
          Logger.getLogger(BSPDownloadHistoryCleanTask.class.getName()).log(Level.SEVERE, null, e); 
        }        
  
    }

}
