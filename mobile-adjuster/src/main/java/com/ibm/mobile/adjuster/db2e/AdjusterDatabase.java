/*
 * Provides JDBC access to the claims, customers, policies, parts and messages tables behind a
 * mobile claims adjuster. Each query or update method opens a connection through getConnection and
 * builds its SQL by string concatenation, passing values through validate and, for length-limited
 * columns, truncate. It then maps result rows onto bean objects and closes the result set,
 * statement and connection in a finally block. initDB must run first, because it sets adjdbUrl,
 * which getConnection reads, and it may create or reset tables seeded from the SQL constants at
 * the end. Database errors are caught and logged, so callers get empty beans, empty lists, zero
 * counts or false instead of exceptions.
 */
package com.ibm.mobile.adjuster.db2e;

import com.ibm.mobile.adjuster.beans.ClaimInfo;
import com.ibm.mobile.adjuster.beans.CustomerInfo;
import com.ibm.mobile.adjuster.beans.MessageInfo;
import com.ibm.mobile.adjuster.beans.PartInfo;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * This class is responsible for connecting to the database and running the
 * SQL statements.  
 */
public class AdjusterDatabase {

	/**
	 * Checked before each executeUpdate. Queries still run when it is set, and the update methods
	 * then report success without writing anything.
	 */
	private final boolean isDummy = false; //when true, SQL updates are skipped
	
	/**
	 * getConnection reads this URL, so initDB must have run before any data method is called.
	 */
	private String adjdbUrl = null;
	
    /*************************************************************************
     *** login
     *************************************************************************/
    public boolean validateLogin(String username, String password) {
        // every login is accepted
        log("validating login: " +username);
        // The password argument is never read and no connection is opened, so the result is true
        // for any input, including null.
        return true;        
    }
	
	
	/*************************************************************************
	 *** count claims
	 *************************************************************************/
	public int countClaims() {
		// Delegates to count, so a database error yields 0, just as an empty table does.
		return count("CLAIMS");
	}

	/*************************************************************************
	 *** count customers
	 *************************************************************************/
	public int countCustomers() {
		return count("CUSTOMERS");
	}

	/*************************************************************************
	 *** count parts
	 *************************************************************************/
	public int countParts() {
		return count("PARTS");
	}
	
	/*************************************************************************
	 *** count messages
	 *************************************************************************/
	public int countMessages() {
		// storeMessage calls this before each insert to compute the index it logs.
		return count("MESSAGES");
	}
	

	/*************************************************************************
	 *** count rows in a table
	 *************************************************************************/
    private int count(String tableName) {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        // Stays 0 when the connection or query fails or no row comes back, so callers cannot tell
        // an error from an empty table.
        int count = 0;
        try {
            con = getConnection();
            st = con.createStatement();
            // tableName is appended as is. The only callers are the four count methods, which pass
            // fixed table names.
            rs = st.executeQuery("SELECT COUNT(*) FROM " + tableName);
            if (rs.next()) {
                count = rs.getInt(1);
                log("Found " + count + " in table " +tableName);
            }
        }
        catch (Exception e) {
            logError("Error counting table " + tableName + ": " + e);
        }
        finally {
            // Closes in reverse order of opening. Each close swallows its own error, so a failing
            // close never stops the later ones.
            close(rs); close(st); close(con);
        }
        return count;        
    }
	

	/*************************************************************************
	 *** get all claims
	 *************************************************************************/
	public Vector getAllClaims() {
        // With doFilter false, getClaimList ignores the empty clause and returns every claim,
        // newest first.
        return this.getClaimList(false, "");
	}

	/*************************************************************************
	 *** get claims for a customer
	 *************************************************************************/
	public Vector getClaimsForCustomer(String customerID) {
        // A null or empty id returns null rather than an empty Vector, so callers must test for
        // null. The LIKE pattern has no wildcard of its own, so it matches like equality unless
        // the id itself contains % or _.
        if (customerID!=null && customerID.length()>0) 
            return this.getClaimList(true, "WHERE CUSTOMERID LIKE '" +validate(customerID)+ "' ");
        else
            return null;
    }

	/*************************************************************************
	 *** get urgent (not yet submitted) claims for an adjuster
	 *************************************************************************/
	public Vector getUrgentClaimsForAdjuster(String adjusterID) {
        // Both conditions must hold: the adjuster id must match and the status text must be
        // exactly Not Submitted. A null or empty id returns null.
        if (adjusterID!=null && adjusterID.length()>0) 
            return this.getClaimList(true, "WHERE ADJUSTERID LIKE '" + validate(adjusterID) + "' AND STATUS LIKE 'Not Submitted' ");
        else
            return null;
	}
	
	/*************************************************************************
	 *** get claims that have attached images
	 *************************************************************************/
	public Vector getClaimsWithImages() {
		// Keeps rows whose HASIMAGE is any non-zero value, the same test getClaimList uses when it
		// sets hasImage.
		return this.getClaimList(true, "WHERE NOT HASIMAGE=0 ");
	}
	
    /*************************************************************************
     *** get a list of claims that match the whereClause
     *************************************************************************/
    private Vector getClaimList(boolean doFilter, String whereClause) {
        // Returned even when the query fails, so an error looks the same as an empty result.
        Vector claims = new Vector();
        ClaimInfo ci = null;
        // 100 is only the initial capacity; the buffer grows as the where clause and ORDER BY are
        // appended.
        StringBuffer query = new StringBuffer(100);
        query.append("SELECT CLAIMID, ADJUSTERID, CUSTOMERID, CLAIMDATE, STATUS, DAMAGE, HASIMAGE, IMAGENAME FROM CLAIMS ");
        if (doFilter) 
            query.append(whereClause);
        // Each caller's where clause ends with a space so this text stays separate. For example,
        // the image filter produces SELECT ... FROM CLAIMS WHERE NOT HASIMAGE=0 ORDER BY CLAIMDATE
        // DESC.
        query.append("ORDER BY CLAIMDATE DESC");
        
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            st = con.createStatement();
            rs = st.executeQuery(query.toString());
            while (rs.next()) {
                ci = new ClaimInfo();
                ci.setClaimID(rs.getString("CLAIMID"));
                ci.setAdjusterID(rs.getString("ADJUSTERID"));
                ci.setCustomerID(rs.getString("CUSTOMERID"));
                ci.setDate(rs.getDate("CLAIMDATE"));
                ci.setStatus(rs.getString("STATUS"));
                ci.setDamage(rs.getInt("DAMAGE"));
                ci.setHasImage(rs.getInt("HASIMAGE")!=0);
                // IMAGENAME is copied only when the flag is set; otherwise the bean keeps whatever
                // image name ClaimInfo starts with.
                if (ci.hasImage()) ci.setImageName(rs.getString("IMAGENAME"));
                claims.addElement(ci);
            }
            // Writes straight to standard output instead of going through log, so this line
            // carries no class prefix.
            System.out.println("Found " + claims.size() + " claims");
        }
        catch (Exception e) {
        	System.err.println("[mobadjdb] Error getting claims: " + e);
        }
        finally {
            close(rs); close(st); close(con);
        }
        return claims;
    }


	/*************************************************************************
	 *** get a single claim for viewing/modifying
	 *************************************************************************/
	public ClaimInfo getClaim(String claimID) {
		// Created before the query, so an unknown id or a failed query returns an empty bean,
		// never null.
		ClaimInfo ci = new ClaimInfo();
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            st = con.createStatement();
            // validate turns a null id into an empty string, so a null id matches only a claim
            // whose id is empty.
            rs = st.executeQuery("SELECT * FROM CLAIMS WHERE CLAIMID='"+validate(claimID)+"'");
            if (rs.next()) {
                ci.setClaimID(rs.getString("CLAIMID"));
                ci.setAdjusterID(rs.getString("ADJUSTERID"));
                ci.setCustomerID(rs.getString("CUSTOMERID"));
                ci.setDate(rs.getDate("CLAIMDATE"));
                // CLAIMITEM, REPAIR, REPLACE, NOTES and LOANERNEEDED are loaded only here. Beans
                // from getClaimList carry just the summary columns.
                ci.setClaimItem(rs.getString("CLAIMITEM"));
                ci.setDamage(rs.getInt("DAMAGE"));
                ci.setRepair(rs.getString("REPAIR"));
                ci.setReplace(rs.getString("REPLACE"));
                ci.setStatus(rs.getString("STATUS"));
                // A stored 0 means a loaner is needed. insertClaim and modifyClaim write 0 when
                // getTempNeeded is true, so the value reads back the same way.
                ci.setTempNeeded(rs.getInt("LOANERNEEDED")==0);
                ci.setNotes(rs.getString("NOTES"));
                ci.setHasImage(rs.getInt("HASIMAGE")!=0);
                if (ci.hasImage()) ci.setImageName(rs.getString("IMAGENAME"));
            }
        }
        catch (Exception e) {
            logError("Error getting claim "+claimID+": " + e);
        }
        finally {
            close(rs); close(st); close(con);
        }
        return ci;		
	}

	
	/*************************************************************************
	 *** get customers
	 *************************************************************************/
	public Vector getCustomers() {
		// Fetches only the summary columns. Address, phone, policy type and policy item are left
		// to getCustomer.
		Vector customers = new Vector();
		CustomerInfo ci = null;
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            st = con.createStatement();
            rs = st.executeQuery("SELECT CUSTOMERID, NAME, DEDUCTIBLE, EXPIRES FROM CUSTOMERS ORDER BY NAME ASC");
            while (rs.next()) {
                ci = new CustomerInfo();
                ci.setCustomerID(rs.getString("CUSTOMERID"));
                ci.setName(rs.getString("NAME"));
                ci.setDeductible(rs.getInt("DEDUCTIBLE"));
                ci.setPolicyExpires(rs.getDate("EXPIRES"));
                customers.addElement(ci);
            }
            log("Found " + customers.size() + " customers");
        }
        catch (Exception e) {
            logError("Error getting customers: " + e);
        }
        finally {
            close(rs); close(st); close(con);
        }
        return customers;
    }
	
	/*************************************************************************
	 *** get the information for a single customer
	 *************************************************************************/
	public CustomerInfo getCustomer(String customerID) {
		// Returned empty when the id is unknown or the query fails, never null.
		CustomerInfo ci = new CustomerInfo();
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            st = con.createStatement();
            // This is an inner join with POLICIES. A customer with no policy row matches nothing
            // and gets an empty bean. For a customer with several policy rows, only the first row
            // read reaches the bean, so only one POLICYITEM is kept.
            rs = st.executeQuery("SELECT * FROM CUSTOMERS, POLICIES WHERE CUSTOMERS.CUSTOMERID=POLICIES.CUSTOMERID AND CUSTOMERS.CUSTOMERID='"+validate(customerID)+"'");
            if (rs.next()) {
                // CUSTOMERID exists in both joined tables. The join condition makes the two values
                // equal, so reading it by name gives the same id whichever column the driver
                // picks.
                ci.setCustomerID(rs.getString("CUSTOMERID"));
                ci.setName(rs.getString("NAME"));
                ci.setAddress(rs.getString("ADDRESS"));
                ci.setPhone(rs.getString("PHONE"));
                ci.setPolicyType(rs.getString("POLICYTYPE"));
                ci.setDeductible(rs.getInt("DEDUCTIBLE"));
                ci.setPolicyExpires(rs.getDate("EXPIRES"));
                ci.setPolicyItem(rs.getString("POLICYITEM"));
            }
        }
        catch (Exception e) {
            logError("Error getting customer " + customerID +": " + e);
        }
        finally {
            close(rs); close(st); close(con);
        }
        return ci;
	}
	

	/*************************************************************************
	 *** get parts for an asset
	 *************************************************************************/
	public Vector getParts(String claimItem) {
		Vector parts = new Vector();
		PartInfo pi = null;
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            st = con.createStatement();
            // Matches CATEGORY exactly, so a claim's CLAIMITEM must be spelled as in PARTS. For
            // example, the seeded claim's item matches all four seeded parts.
            rs = st.executeQuery("SELECT * FROM PARTS WHERE CATEGORY='"+validate(claimItem)+"'");
            while (rs.next()) {
                pi = new PartInfo();
                pi.setType(rs.getString("TYPE"));
                pi.setDescription(rs.getString("DESCRIPTION"));
                pi.setRepairCost(rs.getInt("REPAIRCOST"));
                pi.setReplaceCost(rs.getInt("REPLACECOST"));
                parts.addElement(pi);
            }
            log("Found " + parts.size() + " parts");
        }
        catch (Exception e) {
            logError("Error getting parts: " + e);
        }
        finally {
            close(rs); close(st); close(con);
        }
        return parts;
	}


	/*************************************************************************
	 *** get messages from adjuster
	 *************************************************************************/
	public Vector getMessages() {
		Vector messages = new Vector();
		MessageInfo message = null;
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		// Joins on CLAIMID, so a message whose claim id is not in CLAIMS is left out. CLAIMDATE is
		// selected only for the ordering.
		String query = "SELECT CLAIMS.CLAIMID, CLAIMS.STATUS, CLAIMS.CLAIMDATE, MESSAGES.CLAIMID, MESSAGES.MESSAGE FROM MESSAGES, CLAIMS WHERE MESSAGES.CLAIMID=CLAIMS.CLAIMID ORDER BY CLAIMDATE DESC";
		try {
			con = getConnection();
			st = con.createStatement();
			rs = st.executeQuery(query);
			while (rs.next()) {
				message = new MessageInfo();
				// CLAIMID appears twice in the select list. The join makes both values equal, so
				// either column yields the same id.
				message.setClaimID(rs.getString("CLAIMID"));
				message.setStatus(rs.getString("STATUS"));
				message.setMessage(rs.getString("MESSAGE"));
				messages.addElement(message);
			}
			log("Found " + messages.size() + " messages");
		}
		catch (Exception e) {
			logError("Error getting messages: " + e);
		}
		finally {
			close(rs); close(st); close(con);
		}
		return messages;
	}

	/*************************************************************************
	 *** get a message based on a claim id
	 * return null if nothing is found
	 *************************************************************************/
	public MessageInfo getMessage(String claimID) {
		// A null or empty id returns null before any connection is opened.
		if (claimID == null || claimID.length() == 0) {
			return null;
		}
		
		// Stays null when no row matches or the query fails, so null covers both cases.
		MessageInfo message = null;
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;

		String query = "SELECT CLAIMS.CLAIMID, CLAIMS.STATUS, CLAIMS.CLAIMDATE, MESSAGES.CLAIMID, MESSAGES.MESSAGE FROM MESSAGES, CLAIMS WHERE MESSAGES.CLAIMID=CLAIMS.CLAIMID AND MESSAGES.CLAIMID='"+validate(claimID)+"' ";
		try {
			con = getConnection();
			st = con.createStatement();
			rs = st.executeQuery(query);
			// MESSAGES.CLAIMID is the primary key, so at most one row can match.
			if (rs.next()) {
				message = new MessageInfo();
				message.setClaimID(rs.getString("CLAIMID"));
				message.setMessage(rs.getString("MESSAGE"));
				message.setStatus(rs.getString("STATUS"));
				log("Found message for claim "+claimID);
			}
		}
		catch (Exception e) {
			logError("Error getting message: " + e);
		}
		finally {
			close(rs); close(st); close(con);
		}
		return message;
	}

	/*************************************************************************
	 *** store message
	 *************************************************************************/
	public boolean storeMessage(String claimID, String status, String msg) {
        int msgIndex = countMessages() + 1;
        log("storing message index " +msgIndex);
        boolean success = false;
        Connection con = null;
        Statement st = null;
        try {
            con = getConnection();
            st = con.createStatement();
            // The text is cut to 255 characters before its quotes are doubled, matching the
            // MESSAGE column size. CLAIMID is the MESSAGES primary key, so storing a second
            // message for the same claim fails the insert, and the method returns false.
            String insertSQL = "INSERT INTO MESSAGES VALUES('" +validate(claimID)+ "','" +validate(truncate(msg, 255))+ "')";
            log("Issuing SQL: " + insertSQL);

            if (!isDummy) {
            	st.executeUpdate(insertSQL);
            }
            // Reached only after executeUpdate returns; any exception skips it, and the catch sets
            // false.
            success = true;
        }
        catch (Exception e) {
            logError("Exception inserting message: " + e);
            success = false;
        }
        finally {
            close(st); close(con);
        }
        return success;		
	}
	
	/*************************************************************************
	 *** delete message
	 *************************************************************************/
	public boolean deleteMessage(String claimID) {
        log("deleting messages for claim " +claimID);
        boolean success = false;
        Connection con = null;
        Statement st = null;

        // A claim with no message still counts as success, because the number of rows deleted is
        // not checked.
        String deleteSQL = "DELETE FROM MESSAGES WHERE CLAIMID=" + "'" + validate(claimID) + "'";
        
        try {
            con = getConnection();
            st = con.createStatement();
            log("Issuing SQL: " + deleteSQL);

            if (!isDummy) {
            	st.executeUpdate(deleteSQL);
            }
            success = true;
        }
        catch (Exception e) {
            logError("Exception deleting messages: " + e);
            success = false;
        }
        finally {
            close(st); close(con);
        }
        return success;
	}
	
	/*************************************************************************
	 *** delete messages
	 *************************************************************************/
	public boolean deleteMessages() {
		log("deleting all messages");
		boolean success = false;
		Connection con = null;
		Statement st = null;

		try {
			con = getConnection();
			st = con.createStatement();

            // Removes every row but keeps the table, so storeMessage can insert again without
            // verifyMessageTable.
            String deleteSQL = "DELETE FROM MESSAGES";
            log("Issuing SQL: " + deleteSQL);

            if (!isDummy) {
            	st.executeUpdate(deleteSQL);
            }
			success = true;
		}
		catch (Exception e) {
			logError("Exception deleting messages: " + e);
			success = false;
		}
		finally {
			close(st);
			close(con);
		}
		return success;
	}
	
	/*************************************************************************
	 *** insert a new claim
	 *************************************************************************/
	public boolean insertClaim(ClaimInfo ci) {
		// ci must be non-null. This line runs outside the try, so a null bean throws to the caller
		// instead of returning false.
		System.out.println("[mobadjdb] inserting claim " +ci.getClaimID());

		// These limits match the column sizes in createClaimsSQL: 255 for NOTES and IMAGENAME, 100
		// for ADJUSTERID, REPAIR and REPLACE. Claim id, customer id, claim item and status are
		// only quote-doubled.
		String validNotes = validate(truncate(ci.getNotes(),255));
		String validAdj = validate(truncate(ci.getAdjusterID(),100));
		String validRepair = validate(truncate(ci.getRepair(),100));
		String validReplace = validate(truncate(ci.getReplace(),100));
		String validImg = validate(truncate(ci.getImageName(),255));

        boolean success = false;
        Connection con = null;
        Statement st = null;
		try {
            con = getConnection();
            st = con.createStatement();
            // Values follow the column order of createClaimsSQL by position, so adding or
            // reordering a column there needs the same change here. The date must be non-null; a
            // null makes getTime throw inside the try, and the method returns false.
            // java.sql.Date.toString writes it in yyyy-mm-dd form.
            String insertSQL = "INSERT INTO CLAIMS VALUES (" 
            + "'" +validate(ci.getClaimID())+ "'," 
            + "'" +validAdj+ "'," 
            + "'" +validate(ci.getCustomerID())+ "'," 
            + "'" +new java.sql.Date(ci.getDate().getTime()).toString()+ "'," 
            + "'" +validate(ci.getClaimItem())+ "',"
            + ci.getDamage()+ ","
            + "'" + validRepair+ "',"
            + "'" + validReplace+ "',"
            + "'" + validate(ci.getStatus())+"',"
            + (ci.getTempNeeded()?"0":"1")+ ","
            + "'"+validNotes+"',"
            + (ci.hasImage()?"1":"0") + ","
            + "'" +validImg+ "')";
            
            if (!this.isDummy) {
            	st.executeUpdate(insertSQL);
            }
            success = true;
        }
        catch (Exception e) {
            logError("Exception inserting claim: " + e);
            success = false;
        }
        finally {
            close(st); close(con);
        }
        return success;
	}


	/*************************************************************************
	 *** Modify an existing claim
	 *************************************************************************/
	public boolean modifyClaim(ClaimInfo ci) {
		// Adjuster, customer, date and claim item are left unchanged. Only the damage, repair,
		// replace, status, loaner, notes and image columns are rewritten.
		System.out.println("[mobadjdb] Modifying Claim "+ci.getClaimID());
		
		String validNotes = validate(truncate(ci.getNotes(),255));
		String validRepair = validate(truncate(ci.getRepair(),100));
		String validReplace = validate(truncate(ci.getReplace(),100));
		String validImg = validate(truncate(ci.getImageName(),255));

		boolean success = false;
		Connection con = null;
		Statement st = null;
		
		try {
			con = getConnection();
			st = con.createStatement();
			
			// An id that matches no row updates nothing, and the method still returns true, since
			// the update count is not examined.
			String modifySQL = "UPDATE CLAIMS SET " 
				+ "DAMAGE = " + ci.getDamage() + ", "
				+ "REPAIR = '" + validRepair + "', " 
				+ "REPLACE = '" + validReplace + "', " 
				+ "STATUS = '" + validate(ci.getStatus()) + "', " 
				+ "LOANERNEEDED = " + (ci.getTempNeeded()?0:1) + ", " 
				+ "NOTES = '" + validNotes + "', " 
				+ "HASIMAGE = " + (ci.hasImage()?"1":"0") + ", " 				
				+ "IMAGENAME = '" + validImg + "' " 
				+ "WHERE CLAIMID = '" + validate(ci.getClaimID()) + "'";
			
			if (!this.isDummy) {
				st.executeUpdate(modifySQL);
			}
			
			success = true;
		}
		catch (Exception e) {
			logError("Exception modifying claim: " + e);
			success = false;
		}
		finally {
			close(st); close(con);
		}

        return success;
	}
	
	/*************************************************************************
	 *** update claim status
	 *************************************************************************/
	public boolean updateClaimStatus(String claimID, String newStatus) {
        log("*** Updating claim " + claimID + " status to " +newStatus);
        boolean success = false;
        Connection con = null;
        Statement st = null;
        try {
            con = getConnection();
            st = con.createStatement();
            // Both values are quote-doubled. A null status is written as an empty string, not SQL
            // NULL.
            String updateSQL = "UPDATE CLAIMS SET STATUS='"+validate(newStatus)+"' WHERE CLAIMID='"+validate(claimID)+"'";
            if (!this.isDummy) {
            	st.executeUpdate(updateSQL);
            }
            success = true;
        }
        catch (Exception e) {
            logError("Exception updating claim status: " + e);
            success = false;
        }
        finally {
            close(st); close(con);
        }
        return success;
	}

	
	
	/*************************************************************************
	 *** validate returns copy of the string with single quotes replaced with
	 * two single quotes (for use in SQL)
	 *************************************************************************/
	private String validate(String orig) {
		// Null becomes an empty string, so a null field is stored as '' rather than SQL NULL.
		if (orig==null) return "";
		
		// The five extra characters are only an initial allowance; the buffer grows when there are
		// more quotes.
		StringBuffer result = new StringBuffer(orig.length()+5);
		int lastPos = 0;
		// Each found quote is copied along with the text before it, and then a second quote is
		// added. For example, it's gives it' then ', lastPos moves to 3, no further quote is
		// found, and the tail s is appended, giving it''s.
		int replacePos = orig.indexOf("'");
		while (replacePos!=-1 && replacePos < orig.length()) {
			result.append(orig.substring(lastPos, replacePos+1));
			result.append("'");
			lastPos = replacePos + 1;
			replacePos = orig.indexOf("'", lastPos);
		}
		result.append(orig.substring(lastPos));
		return result.toString();
	}
	
	/*************************************************************************
	 *** truncate returns a string truncated to the specified length if
	 * the string was longer than the max length (used when inserting strings
	 * in the db)
	 *************************************************************************/
	private String truncate(String s, int maxLength) {
		// Null becomes an empty string, as in validate. Callers truncate first and then validate
		// the result.
		if (s==null) return "";
		if (s.length() > maxLength) {
			log("Truncating string to max length "+maxLength);
			// For example, a 300-character note with maxLength 255 keeps characters 0 through 254.
			return s.substring(0,maxLength);
		}
		return s;
	}


	/*************************************************************************
	 *** drop a table
	 *************************************************************************/
	private void dropTable(String tableName, Connection con, Statement st) {
		// A failure, such as a table that does not exist yet, is only logged, so resetDatabase
		// goes on to the next drop.
		try {
			// The table name is left out only when isDummy is set, and in that case the statement
			// is not executed.
			String sql = "DROP TABLE " + (isDummy? "":tableName);
            if (!this.isDummy) st.executeUpdate(sql);
            log("dropped " + tableName + " table");
        }
		catch (SQLException sqle) {
            logError("Exception dropping " +tableName+ " table: " + sqle);
        }
	}
	
	
	/*************************************************************************
	 *** create table
	 *************************************************************************/
    private boolean createTable(String tableName, String sql, Connection con, Statement st) {
        // Returns true only when the CREATE succeeds, or when isDummy skips it. initDB reads false
        // as meaning the table already existed.
        try {
            if (!this.isDummy) st.executeUpdate(sql);
            log("created " + tableName + " table");
            return true;
        }
        catch (SQLException sqle) {
            logError("Exception creating " +tableName+ " table: " + sqle);
            return false;
        }
    }
    

	/*************************************************************************
	 *** insert into table
	 *************************************************************************/
    private void insertIntoTable(String tableName, String sql, Connection con, Statement st) {
         // Errors are logged and swallowed, so the seed rows after a failed one are still
         // inserted.
         try {
             if (!this.isDummy) st.executeUpdate(sql);
             log("inserted row into table " + tableName);
         }
         catch (SQLException sqle) {
             logError("Exception inserting into table " +tableName+ ": " + sqle);
         }
    }

    
	/*************************************************************************
	 *** initialize the database - create tables if necessary and clear the
	 * database if requested
	 *************************************************************************/
    public void initDB(String dbDir, boolean clearDatabase, boolean isStandalone) throws IOException {
        log("Initializing database connection: dir: "+dbDir+", clear: "+clearDatabase+", alone:"+isStandalone);

        File dbFileDir = new File(dbDir);
        // create the directory if it does not exist
		if (!dbFileDir.exists()) {
			// mkdirs also creates missing parent directories. Its failure is the only error in
			// initDB that reaches the caller as an exception.
			if(!dbFileDir.mkdirs()) throw new IOException("Unable to create directory: "+dbFileDir.getAbsolutePath());
			log("DB dir created, will create all tables if in standalone mode");
		}

        // The directory's absolute path plus a trailing separator forms the database location.
        // Every later connection uses this URL.
        adjdbUrl = "jdbc:db2e:" +dbFileDir.getAbsolutePath()+File.separator;
        

        // Set only in standalone mode when some base table had to be created. The reset then runs
        // after verifyMessageTable.
        boolean resetTables = false;

        // if we are supposed to clear the database
        if (clearDatabase) {

        	// Clearing skips the existence check: resetDatabase drops, re-creates and reseeds the
        	// four base tables.
        	resetDatabase();
        
        } else if (isStandalone) {

	        // we are running standalone, go ahead and check if tables exist
			// if created need to reset all the tables
	        Connection con = null;
	        Statement st = null;
	        try {
	            con = getConnection();
				st = con.createStatement();
				boolean tableCreated = false;
				
		        // |= is used rather than || so that every createTable call runs. If any one table
		        // was missing, all four are reset, which also wipes the tables that already
		        // existed.
		        tableCreated |= createTable("CLAIMS", createClaimsSQL, con, st);
				tableCreated |= createTable("CUSTOMERS", createCustomersSQL, con, st);
				tableCreated |= createTable("PARTS", createPartsSQL, con, st);
				tableCreated |= createTable("POLICIES", createPoliciesSQL, con, st);
				
				if (tableCreated) {
					  log("A table was created successfully, must reset the data");
					  resetTables = true;
				} else {
					log("No tables created, leaving data intact");
				}

	        } catch (Exception e) {
	            logError("Exception detecting if tables exist: " + e);
	    		e.printStackTrace(System.err);
	        }
	        finally {
	            close(st); close(con);
	        }
		} else {
			// In this case only the MESSAGES table is created if missing, and the base tables are
			// left untouched.
			log("Not standalone and not forcing DB reset. Not asserting DB exists");
		}

        // be sure the messages table exists
		verifyMessageTable();
        
        // reset the database if needed
        if (resetTables) resetDatabase();
	}

    /*************************************************************************
	 *** reset the database, deleting all data and re-creating the original
	 * set of tables.
	 */
	public void resetDatabase() {
        // MESSAGES is neither dropped nor re-created here, so stored messages survive a reset.
        log("Reset Database");
        
        // delete any existing tables
        Connection con = null;
        Statement st = null;
        try {
            con = getConnection();
            st = con.createStatement();
            
            // drop any existing tables
			dropTable("CLAIMS", con, st);
			dropTable("CUSTOMERS", con, st);
			dropTable("PARTS", con, st);
			dropTable("POLICIES", con, st);

            // create all the tables
            createTable("CLAIMS", createClaimsSQL, con, st);
            // Each create runs whether or not the matching drop succeeded. A failed create is only
            // logged.
            createTable("CUSTOMERS", createCustomersSQL, con, st);
            createTable("PARTS", createPartsSQL, con, st);
            createTable("POLICIES", createPoliciesSQL, con, st);

			// add the default rows to the base tables
            insertIntoTable("CLAIMS", insertClaim1SQL, con, st);
            // Seed rows go in one statement at a time. A failing insert is logged, and the
            // remaining inserts still run.
            insertIntoTable("CUSTOMERS", insertCustomer1SQL, con, st);
            insertIntoTable("CUSTOMERS", insertCustomer2SQL, con, st);
            insertIntoTable("PARTS", insertPart1SQL, con, st);
            insertIntoTable("PARTS", insertPart2SQL, con, st);
            insertIntoTable("PARTS", insertPart3SQL, con, st);
            insertIntoTable("PARTS", insertPart4SQL, con, st);
            insertIntoTable("POLICIES", insertPolicy1SQL, con, st);
            insertIntoTable("POLICIES", insertPolicy2SQL, con, st);

			} catch (Exception e) {
	            logError("Exception initializing database: " + e);
	    		e.printStackTrace(System.err);
	        }
	        finally {
	            close(st); close(con);
	        }
	}

	/**
	 * initDB calls this on every start, in all three modes. A failed CREATE, such as for an
	 * existing table, is logged by createTable and otherwise ignored.
	 */
	private void verifyMessageTable() {
        log("Verifying Messages table exists");

        Connection con = null;
        Statement st = null;
        try {
            con = getConnection();
            st = con.createStatement();
            
			// create the table; if it already exists the error is only logged
			createTable("MESSAGES", createMessagesSQL, con, st);

	        } catch (Exception e) {
	            logError("Exception detecting if tables exist: " + e);
	        }
	        finally {
	            close(st); close(con);
	        }
	}


	
    /*************************************************************************
     *** Methods to control the connections
     *************************************************************************/

    private Connection getConnection() throws Exception {
        // Opens a fresh connection on each call. Nothing here reuses connections, so each method
        // closes its own.
        Connection con = DriverManager.getConnection(adjdbUrl);
        return con;
    }
    /**
     * Any Throwable is swallowed, so a failing close in a finally block cannot replace the
     * method's result or skip the closes after it.
     */
    private void close(Connection c) { 
        if (c!=null) {
            try { c.close(); } catch (Throwable t) { }
        }
    }
    private void close(Statement s) {
        if (s!=null) {
            try { s.close(); } catch (Throwable t) { }
        }
    }
    private void close(ResultSet r) {
        if (r!=null) {
            try { r.close(); } catch (Throwable t) { }
        }
    }


	/*************************************************************************
	 *** Set of SQL strings to create and populate our base tables
	 */
	private final String createClaimsSQL = "CREATE TABLE CLAIMS ( "
        + "CLAIMID VARCHAR(30) NOT NULL PRIMARY KEY, "
        + "ADJUSTERID VARCHAR(100) NOT NULL, "
        + "CUSTOMERID VARCHAR(30) NOT NULL, "
        + "CLAIMDATE DATE, "
        + "CLAIMITEM VARCHAR(30), "
        + "DAMAGE INTEGER, "
        + "REPAIR VARCHAR(100), "
        + "REPLACE VARCHAR(100), "
        + "STATUS VARCHAR(30), "
        + "LOANERNEEDED INTEGER, "
        + "NOTES VARCHAR(255), "
        + "HASIMAGE INTEGER, "
        + "IMAGENAME VARCHAR(255))";
	/**
	 * Values follow the CLAIMS column order. REPAIR and REPLACE list part types, each followed by
	 * a cost in parentheses and a semicolon. These costs equal the seeded REPAIRCOST or
	 * REPLACECOST of those parts. LOANERNEEDED 0 reads back as a loaner being needed, and the
	 * image flag is 0 with an empty name.
	 */
	private final String insertClaim1SQL = "INSERT INTO CLAIMS VALUES ( " 
		+"'4309810_jki', "
		+"'jkadjust', "
		+ "'IS89UI12', "
		+ "'2004-03-02', " 
		+"'JK Auto Luxury Sedan 2.5', "
		+ "500, "
		+ "'BM843JK8($75);WP0932JD($200);', "
		+ "'AC8484FM($225);', "
		+ "'Completed', "
		+ "0, "
		+ "'Unsafe speed during storm', "
		+ "0, "
		+ "'')";
	/**
	 * DEDUCTIBLE and EXPIRES are NOT NULL; getCustomers and getCustomer read both.
	 */
	private final String createCustomersSQL = "CREATE TABLE CUSTOMERS ( "
	    + "CUSTOMERID VARCHAR(30) NOT NULL PRIMARY KEY, "
	    + "NAME VARCHAR(100), "
	    + "ADDRESS VARCHAR(100), "
	    + "PHONE VARCHAR(30), "
		+ "POLICYTYPE VARCHAR(100), "
	    + "DEDUCTIBLE INTEGER NOT NULL, "
	    + "EXPIRES DATE NOT NULL)";
	/**
	 * Values follow the column order: id, name, address, phone, policy type, deductible, expiry
	 * date.
	 */
	private final String insertCustomer1SQL = "INSERT INTO CUSTOMERS VALUES ( " 
		+"'JW29UE01', " 
		+"'Wendy Wallabee', " 
		+"'16 Device Drive', " 
		+"'(707) 555-0918', "
		+"'Safe Commuter Value Plan', "
		+"250, "
		+"'2008-11-09')";
	/**
	 * Its id is the CUSTOMERID used by the seeded claim, so getClaimsForCustomer finds that claim
	 * for this customer.
	 */
	private final String insertCustomer2SQL = "INSERT INTO CUSTOMERS VALUES ( "
		+ "'IS89UI12', "
		+ "'Timothy Tungsten', "
		+ "'1024 Handheld Heights', "
		+ "'(452) 555-3502', " 
		+"'CloseWatch Assist Plan', "
		+ "400, "
		+ "'2007-03-26')";
	/**
	 * TYPE is the primary key, so each part type belongs to exactly one category.
	 */
	private final String createPartsSQL = "CREATE TABLE PARTS ( "
	    + "TYPE VARCHAR(30) NOT NULL PRIMARY KEY, "
	    + "CATEGORY VARCHAR(30) NOT NULL, "
	    + "DESCRIPTION VARCHAR(100) NOT NULL, "
	    + "REPAIRCOST INTEGER NOT NULL, "
	    + "REPLACECOST INTEGER NOT NULL)";
	/**
	 * All four seeded parts share one category, so getParts returns all of them for the seeded
	 * claim item.
	 */
	private final String insertPart1SQL = "INSERT INTO PARTS VALUES ( "
		+ "'BM843JK8', "
		+ "'JK Auto Luxury Sedan 2.5', "
		+ "'Brake Master Cylinder', "
		+ "75, "
		+ "125)";
	private final String insertPart2SQL = "INSERT INTO PARTS VALUES ( "
		+ "'AC8484FM', "
		+ "'JK Auto Luxury Sedan 2.5', "
		+ "'Air Condenser Fan Motor', "
		+ "175, "
		+ "225)";
	private final String insertPart3SQL = "INSERT INTO PARTS VALUES ( "
		+ "'WP0932JD', "
		+ "'JK Auto Luxury Sedan 2.5', "
		+ "'Water Pump', "
		+ "200, "
		+ "300)";
	private final String insertPart4SQL = "INSERT INTO PARTS VALUES ( "
		+ "'SB0901FM', "
		+ "'JK Auto Luxury Sedan 2.5', "
		+ "'Subframe Mount', "
		+ "300, "
		+ "425)";
	/**
	 * The composite key lets a customer hold several policy items, one row per item. getCustomer
	 * reads only the first joined row.
	 */
	private final String createPoliciesSQL = "CREATE TABLE POLICIES ( "
	    + "CUSTOMERID VARCHAR(30) NOT NULL, "
		+ "POLICYITEM VARCHAR(30) NOT NULL, "
		+ "PRIMARY KEY(CUSTOMERID, POLICYITEM))";
	/**
	 * Each seeded customer gets one policy row; without it, getCustomer's join would find nothing
	 * for that customer.
	 */
	private final String insertPolicy1SQL = "INSERT INTO POLICIES VALUES ("
			+"'JW29UE01', "
			+"'JK Auto Luxury Sedan 2.5')";
	private final String insertPolicy2SQL = "INSERT INTO POLICIES VALUES ("
			+"'IS89UI12', "
			+"'JK Auto Luxury Sedan 2.5')";
	/**
	 * CLAIMID is the primary key, so each claim holds at most one message.
	 */
	private final String createMessagesSQL = "CREATE TABLE MESSAGES ( "
		+ "CLAIMID VARCHAR(30) NOT NULL PRIMARY KEY, "
		+ "MESSAGE VARCHAR(255) NOT NULL)";
	// sample message row, not inserted by any method
	private final String insertMessage1SQL = "INSERT INTO MESSAGES VALUES ("
			+ "1, "
			+ "'Sample claim handled by fictitious adjuster')";

    /**
     * Protected, so subclasses may override it. It prefixes each message with the class tag on
     * standard output.
     */
    protected void log(String msg) {
    	System.out.println("[AdjusterDatabase] " +msg);
    }
    /**
     * Uses the same prefix as log but writes to standard error.
     */
    protected void logError(String msg) {
        System.err.println("[AdjusterDatabase] " +msg);
    }


}
