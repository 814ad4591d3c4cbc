/*
 * Reads and writes the claims, customers, policies and parts tables and maps rows onto ClaimInfo,
 * CustomerInfo and PartInfo beans. Every public method opens its own connection through
 * getConnection and runs one statement. It then releases the result set, statement and connection
 * in a finally block, in that order. No connection or statement is kept between calls, so methods
 * can be called in any order. Failures inside the try blocks are logged and turned into an empty
 * Vector, a default bean, zero or false rather than thrown.
 */
package com.ibm.mobile.agent.db2e;

import com.ibm.mobile.adjuster.beans.ClaimInfo;
import com.ibm.mobile.adjuster.beans.CustomerInfo;
import com.ibm.mobile.adjuster.beans.PartInfo;
import com.ibm.mobile.agent.service.MobileConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Each call is self-contained, so one instance can serve successive requests with no setup or
 * shutdown call.
 */
public class AgentDatabase {

    private final boolean isDummy = false;

    private String adjdbUrl = null;

    /******************************************************************************/
    /* MANAGE LOGIN                                                               */
    /******************************************************************************/
    // Only logs the login attempt; the password is not written to the log.
    public void validateLogin(String username, String password) {
        // Nothing is checked against the database and nothing is returned or thrown, so a caller
        // gets no accept or reject outcome from this call.
        log("validating login: " + username);
    }

    /******************************************************************************/
    /* COUNT TABLES                                                               */
    /******************************************************************************/

    public int countClaims() {
        return count("CLAIMS");
    }

    public int countCustomers() {
        return count("CUSTOMERS");
    }

    public int countParts() {
        return count("PARTS");
    }

    /**
     * Shared by the three count methods, which pass only fixed table names; the name is
     * concatenated into the SQL, not bound. Returns 0 both for an empty table and when the
     * connection or query fails, so zero alone does not tell the two apart.
     */
    private int count(String table) {
        Statement st = null;
        Connection con = null;
        ResultSet rs = null;
        int count = 0;

        try {
            con = getConnection();
            st = con.createStatement();
            rs = st.executeQuery("SELECT COUNT(*) FROM " + table);

            if (rs.next()) {
                count = rs.getInt(1);
                log("Found " + count + " in table " + table);
            }
        } catch (Exception e) {
            logError("Error counting table " + table);
        } finally {
            close(rs);
            close(st);
            close(con);
        }

        return count;
    }

    /******************************************************************************/
    /* GET_ALL LIST METHODS                                                       */
    /******************************************************************************/

    public Vector getAllClaims() {
        return getClaimList(false, "");
    }

    /**
     * Returns null for a null or empty ID but an empty Vector when the query fails or finds
     * nothing, so callers must handle both. The ID is bound to a LIKE placeholder, which matches
     * exactly unless the ID itself holds % or _ wildcards.
     */
    public Vector getClaimsForCustomer(String customerID) {
        // List of claims for one customer
        if (customerID != null && customerID.length() > 0)
            return getClaimList(true, "WHERE CUSTOMERID LIKE ? ", new String[] { customerID });
        else
            return null;
    }

    /** Gets list of urgent claims (not submitted) for an Adjuster */
    public Vector getUrgentClaimsForAdjuster(String adjusterID) {
        // List of unsubmitted (urgent) claims for an adjuster
        if (adjusterID != null && adjusterID.length() > 0)
            return getClaimList(true, "WHERE ADJUSTERID LIKE ? AND STATUS LIKE 'Not Submitted' ", new String[] { adjusterID });
        else
            return null;
    }

    /** Gets list of urgent claims (not submitted) for the entire company */
    public Vector getUrgentClaims() {
        // List of unsubmitted (urgent) claims
        return getClaimList(true, "WHERE STATUS LIKE 'Not Submitted' ");
    }

    /**
     * HASIMAGE is an integer flag; any nonzero value counts as having an image, matching the != 0
     * test in the row mapping.
     */
    public Vector getClaimsWithImages() {
        // List of claims containing attached photos
        return getClaimList(true, "WHERE NOT HASIMAGE=0 ");
    }

    /** Gets and returns a list of claims based on given criteria. */
    private Vector getClaimList(boolean useWhereClause, String where) {
        // An empty parameter array means no setString calls, so the where text passed here must
        // contain no ? placeholders.
        return getClaimList(useWhereClause, where, new String[0]);
    }

    /** Gets and returns a list of claims based on given criteria and its bound values. */
    private Vector getClaimList(boolean useWhereClause, String where, String[] params) {
        // Built before the try so the caller gets an empty Vector, never null, when the connection
        // or query fails; rows read before a mid-loop failure stay in it.
        Vector v_claims = new Vector();

        StringBuffer s = new StringBuffer(100);
        s.append("SELECT CLAIMID, ADJUSTERID, CUSTOMERID, CLAIMDATE, DAMAGE, STATUS, HASIMAGE, IMAGENAME FROM CLAIMS ");
        // Each where fragment ends with a space because ORDER BY is appended directly; for the
        // urgent list the SQL becomes "... FROM CLAIMS WHERE STATUS LIKE 'Not Submitted' ORDER BY
        // CLAIMDATE DESC". When useWhereClause is false the fragment is ignored, so the empty
        // string from getAllClaims has no effect.
        if (useWhereClause)
            s.append(where);
        s.append("ORDER BY CLAIMDATE DESC");

        Connection con = null;
        PreparedStatement st = null;
        java.sql.ResultSet rs = null;

        try {
            con = getConnection();
            st = con.prepareStatement(s.toString());
            // Parameters bind in array order to 1-based indexes, so params[0] fills the first ?;
            // the array length must equal the number of placeholders in the where text.
            for (int i = 0; i < params.length; i++) {
                st.setString(i + 1, params[i]);
            }
            rs = st.executeQuery();

            // Newest claims come first because of the CLAIMDATE DESC ordering.
            while(rs.next()) {
                ClaimInfo ci = new ClaimInfo();
                ci.setClaimID(rs.getString("CLAIMID"));
                ci.setAdjusterID(rs.getString("ADJUSTERID"));
                ci.setCustomerID(rs.getString("CUSTOMERID"));

                ci.setDate(rs.getDate("CLAIMDATE"));

                ci.setDamage(rs.getInt("DAMAGE"));
                ci.setStatus(rs.getString("STATUS"));

                // Image name is only read for claims that have an image
                ci.setHasImage(rs.getInt("HASIMAGE") != 0);
                // The list query reads only summary columns; item, repair, replace, loaner flag
                // and notes stay unset here and are filled only by getClaim.
                if (ci.hasImage()) {
                    ci.setImageName(rs.getString("IMAGENAME"));
                }

                v_claims.addElement(ci);
            }
            log("Found " + v_claims.size() + " claims");
        } catch (Exception e) {
            logError(" Error getting claims: " + e);
        } finally {
            close(rs);
            close(st);
            close(con);
        }

        return v_claims;
    }


    /******************************************************************************/
    /* GET_ONE DETAIL METHODS                                                     */
    /******************************************************************************/
    // Gets specified claim details
    public ClaimInfo getClaim(String claimID) {
        // Created up front and returned even when no row matches or the query fails, so a missing
        // claim shows up as a bean with unset fields rather than null.
        ClaimInfo ci = new ClaimInfo();

        Connection con = null;
        PreparedStatement st = null;
        java.sql.ResultSet rs = null;

        try {
            con = getConnection();
            st = con.prepareStatement("SELECT * FROM CLAIMS WHERE CLAIMID=?");
            // text turns a null ID into the literal string "null", so a null argument matches only
            // a row whose ID is that text.
            st.setString(1, text(claimID));

            rs = st.executeQuery();

            if (rs.next()) {
                ci.setClaimID(rs.getString("CLAIMID"));
                ci.setAdjusterID(rs.getString("ADJUSTERID"));
                ci.setCustomerID(rs.getString("CUSTOMERID"));

                ci.setDate(rs.getDate("CLAIMDATE"));

                ci.setClaimItem(rs.getString("CLAIMITEM"));

                ci.setDamage(rs.getInt("DAMAGE"));
                ci.setRepair(rs.getString("REPAIR"));
                ci.setReplace(rs.getString("REPLACE"));

                ci.setStatus(rs.getString("STATUS"));
                // LOANERNEEDED uses 0 for needed: a stored 0 yields true, and insertClaim and
                // modifyClaim write 0 when getTempNeeded is true, so the mapping is the same in
                // both directions.
                ci.setTempNeeded(rs.getInt("LOANERNEEDED") == 0);
                ci.setNotes(rs.getString("NOTES"));

                ci.setHasImage(rs.getInt("HASIMAGE") != 0);
                if (ci.hasImage()) {
                    ci.setImageName(rs.getString("IMAGENAME"));
                }
            }
        } catch (Exception e) {
            logError(" Error getting claim " + claimID);
        } finally {
            close(rs);
            close(st);
            close(con);
        }

        return ci;
    }

    // Gets all customer list
    public Vector getCustomers() {
        // Only the list-view columns are read; address, phone, policy type and policy item are
        // filled only by getCustomer.
        Vector v_customers = new Vector();
        Connection con = null;
        Statement st = null;
        java.sql.ResultSet rs = null;

        try {
            con = getConnection();
            st = con.createStatement();
            // Sorted by name ascending; on failure the Vector returned is empty or holds the rows
            // read so far.
            rs = st.executeQuery("SELECT CUSTOMERID, NAME, DEDUCTIBLE, EXPIRES FROM CUSTOMERS ORDER BY NAME ASC");

            while (rs.next()) {
                CustomerInfo ci = new CustomerInfo();

                ci.setCustomerID(rs.getString("CUSTOMERID"));
                ci.setName(rs.getString("NAME"));
                ci.setDeductible(rs.getInt("DEDUCTIBLE"));
                ci.setPolicyExpires(rs.getDate("EXPIRES"));

                v_customers.addElement(ci);
            }
            log("Found " + v_customers.size() + " customers");
        } catch (Exception e) {
            logError("Error getting customers");
        } finally {
            close(rs);
            close(st);
            close(con);
        }

        return v_customers;
    }

    // Gets a specified customer's details
    public CustomerInfo getCustomer(String customerID) {
        // The join needs a matching POLICIES row: a customer without one gives no row and an empty
        // bean is returned. If a customer has several policies only the first row is used, and the
        // query does not fix which one that is.
        CustomerInfo ci = new CustomerInfo();
        Connection con = null;
        PreparedStatement st = null;
        java.sql.ResultSet rs = null;
        java.sql.ResultSet rs2 = null;

        try {
            con = getConnection();

            // Retrieve customer and policy details
            st = con.prepareStatement("SELECT * FROM CUSTOMERS, POLICIES WHERE CUSTOMERS.CUSTOMERID=POLICIES.CUSTOMERID AND CUSTOMERS.CUSTOMERID=?");
            st.setString(1, text(customerID));
            rs = st.executeQuery();

            if (rs.next()) {
                ci.setCustomerID(rs.getString("CUSTOMERID"));
                ci.setName(rs.getString("NAME"));

                ci.setAddress(rs.getString("ADDRESS"));

                ci.setPhone(rs.getString("PHONE"));

                ci.setPolicyType(rs.getString("POLICYTYPE"));
                ci.setDeductible(rs.getInt("DEDUCTIBLE"));
                ci.setPolicyExpires(rs.getDate("EXPIRES"));
                ci.setPolicyItem(rs.getString("POLICYITEM"));
            }
        } catch (Exception e) {
            logError(" Error getting customer " + customerID);
        } finally {
            close(rs);
            close(rs2);
            close(st);
            close(con);
        }

        return ci;
    }


    /******************************************************************************/
    /* GET OTHER DETAIL METHODS                                                   */
    /******************************************************************************/
    public Vector getParts(String category) {
        // The category is matched exactly; a null category is bound as the text "null". No ORDER
        // BY is given, so parts come back in whatever order the database returns them.
        Vector v_parts = new Vector();
        Connection con = null;
        PreparedStatement st = null;
        java.sql.ResultSet rs = null;

        try {
            con = getConnection();
            st = con.prepareStatement("SELECT * FROM PARTS WHERE CATEGORY=?");
            st.setString(1, text(category));
            rs = st.executeQuery();

            while (rs.next()) {
                PartInfo pi = new PartInfo();
                pi.setType(rs.getString("TYPE"));
                pi.setDescription(rs.getString("DESCRIPTION"));
                pi.setRepairCost(rs.getInt("REPAIRCOST"));
                pi.setReplaceCost(rs.getInt("REPLACECOST"));
                v_parts.addElement(pi);
            }
            log("Found " + v_parts.size() + " parts");
        } catch (Exception e) {
            logError(" Error getting parts");
        } finally {
            close(rs);
            close(st);
            close(con);
        }

        return v_parts;
    }

    /******************************************************************************/
    /* MODIFY DATABASE METHODS                                                    */
    /******************************************************************************/

    public boolean deleteClaim(String claimID) {
        log("deleting claim " + claimID);
        boolean retVal = false;

        Connection con = null;
        PreparedStatement st = null;

        String deleteSQL = "DELETE FROM CLAIMS WHERE CLAIMID=?";

        try {
            con = getConnection();
            st = con.prepareStatement(deleteSQL);
            st.setString(1, text(claimID));
            log("Issuing SQL: " + deleteSQL);
            // The update count is not checked, so true means only that the statement ran without
            // an exception; deleting an unknown ID also returns true.
            st.executeUpdate();
            retVal = true;
        } catch (Exception e) {
            logError("Exception deleting messages");
            retVal = false;
        } finally {
            close(st);
            close(con);
        }
        return retVal;
    }

    /** Inserts the specified ClaimInfo object into the database */
    public boolean insertClaim(ClaimInfo ci) {
        // A null ci throws here, before the try, so that exception reaches the caller instead of
        // becoming false.
        log("Inserting claim " + ci.getClaimID());
        // truncate maps null to an empty string, unlike text, which maps null to "null"; a
        // 300-character note is cut to its first 255 characters.
        String notes = truncate(ci.getNotes(), 255); // limit notes to 255 chars
        String adjuster = truncate(ci.getAdjusterID(), 100); // limit adjuster to 100 chars

        boolean retVal = false;
        Connection con = null;
        PreparedStatement st = null;

        try {
            con = getConnection();
            // The values are positional, in this order: ID, adjuster, customer, date, item,
            // damage, repair, replace, status, loaner flag, notes, then image flag 0 and an empty
            // image name, so a new claim never has an image. Damage and the loaner flag are
            // concatenated as numbers rather than bound, which is why only nine placeholders are
            // set.
            String insertSQL = "INSERT INTO CLAIMS VALUES (?,?,?,?,?,"
                + ci.getDamage() + ",?,?,?,"
                + (ci.getTempNeeded() ? "0" : "1") + ",?,0, '')";
            st = con.prepareStatement(insertSQL);
            st.setString(1, text(ci.getClaimID()));
            st.setString(2, adjuster);
            st.setString(3, text(ci.getCustomerID()));
            // The date is bound as its toString text, leaving conversion to the database; a null
            // date throws inside the try and the insert returns false.
            st.setString(4, ci.getDate().toString());
            st.setString(5, text(ci.getClaimItem()));
            st.setString(6, text(ci.getRepair()));
            st.setString(7, text(ci.getReplace()));
            st.setString(8, text(ci.getStatus()));
            st.setString(9, notes);

            st.executeUpdate();
            retVal = true;
        } catch (Exception e) {
            logError("Exception inserting claim. " + e);
            retVal = false;
        } finally {
            close(st);
            close(con);
        }
        return retVal;
    }

    /** Modify a Claim entry */
    public boolean modifyClaim(ClaimInfo ci) {
        log(" Modifying Claim " + ci.getClaimID());
        log("validating fields for Claim " + ci.getClaimID());
        // Normalize notes field
        log("Converting Notes from <" + ci.getNotes() + "> to:");
        // Null notes become an empty string so setString gets a value; notes are not
        // length-limited here, unlike in insertClaim.
        String notes = ci.getNotes() == null ? "" : ci.getNotes();
        log("<" + notes + ">");


        boolean retVal = false;
        Connection con = null;
        PreparedStatement st = null;

        try {
            con = getConnection();
            // Only damage, repair, replace, status, loaner flag and notes change; ID, adjuster,
            // customer, date, item and image columns keep their stored values.
            st = con.prepareStatement("UPDATE CLAIMS SET "
                + "DAMAGE = " + ci.getDamage() + ", "
                + "REPAIR = ?, "
                + "REPLACE = ?, "
                + "STATUS = ?, "
                + "LOANERNEEDED = " + (ci.getTempNeeded() ? "0" : "1") + ", "
                + "NOTES = ? "
                + "WHERE CLAIMID = ?");
            st.setString(1, text(ci.getRepair()));
            st.setString(2, text(ci.getReplace()));
            st.setString(3, text(ci.getStatus()));
            st.setString(4, notes);
            // The four SET placeholders take indexes 1 to 4, so the claim ID for the WHERE clause
            // is index 5.
            st.setString(5, text(ci.getClaimID()));

            st.executeUpdate();

            retVal = true;
        } catch (Exception e) {
            logError(" Exception modifying claim. " + e);
            retVal = false;
        } finally {
            close(st);
            close(con);
        }
        return retVal;
    }

    /** Update claim status only */
    public boolean updateClaimStatus(String claimID, String status) {
        log("*** Updating claim " + claimID + " status to " + status);
        boolean retVal = false;

        Connection con = null;
        PreparedStatement st = null;

        try {
            con = getConnection();

            String updateSQL = "UPDATE CLAIMS SET "
                + "STATUS=? "
                + "WHERE CLAIMID=?";
            st = con.prepareStatement(updateSQL);
            st.setString(1, text(status));
            st.setString(2, text(claimID));
            // Changes only STATUS; as in deleteClaim, true does not mean a row matched.
            st.executeUpdate();

            retVal = true;
        } catch (Exception e) {
            logError(" Exception updating claim status. " + e);
            retVal = false;
        } finally {
            close(st);
            close(con);
        }
        return retVal;
    }




    // Value bound to a SQL string parameter; null stays "null"
    private String text(String s) {
        // Lets setString always receive a non-null value, storing the four letters "null" instead
        // of SQL NULL.
        return s == null ? "null" : s;
    }

    /** Forces a String to be <= a max length, by truncating it */
    private String truncate(String s, int maxChars) {
        // Example: truncate("abcdef", 3) gives "abc"; a string of length 3 or less comes back
        // unchanged, and null becomes "".
        if (s == null) return "";

        String retVal;
        if (s.length() > maxChars) {
            log("Truncating string to max length " + maxChars);
            retVal = s.substring(0, maxChars);
        } else {
            retVal = s;
        }
        return retVal;
    }

    /**
     * This method attempts to delete the specified table, if it exists.
     * Failures are logged.
     */
    private void dropTable(String table, Connection con, Statement st) {
        // Uses the caller's statement and leaves closing it and the connection to the caller; a
        // failure, such as a missing table, is logged and swallowed.
        try {
            st.executeUpdate("DROP TABLE " + table);
            log("dropped " + table + " table");
        }
        catch (SQLException ex) {
            logError(" Exception dropping " + table + " table");
        }
    }


    /**
     * This method creates a new database table.
     *
     * @return boolean - true, if the table was successfully created. false if unsuccessful for any reason.
     */
    private boolean createTable(String table, String createSQL, Connection con, Statement st) {
        // Returns false when executeUpdate throws, so a caller can decide whether to go on and
        // fill the table.
        boolean retVal = false;

        try {
            st.executeUpdate(createSQL);
            log("created " + table + " table");
            retVal = true;
        }
        catch (SQLException ex) {
            logError(" Exception creating " + table + " table");
        }
        return retVal;
    }


    /**
     * This method inserts a row into a database table.
     *
     */
    private void insertIntoTable(String table, String insertSQL, Connection con, Statement st) {
        // A failed row is logged and skipped, so a series of these calls continues past a bad row.
        try {
            st.executeUpdate(insertSQL);
            log("inserted row into table " + table);
        }
        catch (SQLException ex) {
            logError(" Exception inserting into table " + table);
        }
    }


    /******************************************************************************/
    /* DATABASE CONNECTION                                                        */
    /******************************************************************************/

    private Connection getConnection() throws Exception
    {
        // Tries a container-managed DataSource from JNDI first and falls back to a direct
        // DriverManager connection only if the lookup or its getConnection throws.
        Connection connection = null;

        // classic jdbc driver name
        String _driver = "COM.ibm.db2.jdbc.net.DB2Driver";

        // DB server info
        String _host = "hostname:6789";

        // The database userid and password, from the settings AGENT_DB_USER and AGENT_DB_PASSWORD
        String _user = MobileConstants.setting("AGENT_DB_USER", null);
        String _pwd = MobileConstants.setting("AGENT_DB_PASSWORD", null);

        String _database = "MOBADJ";

        String _cnString = "jdbc:db2://" + _host + "/" + _database;

        // Lookup the DataSource in JNDI and get a connection from it (if it exists).
        // It will only exist if the application server knows about that custom DS.
        try {
            // Create an initial context
            Context ctx = new javax.naming.InitialContext();
            log("InitialContext created");
            DataSource ds =
                (DataSource)ctx.lookup( "java:comp/env/jdbc/MobAdjResource" );
            log("DataSource java:comp/env/jdbc/MobAdjResource looked up");
            connection = ds.getConnection();
            log("Connection retrieved from DataSource");
        }
        catch( Exception e )
        {
            // lookup or getConnection failed on the DataSource
            logError("Connection pooling failed:" + e.getMessage() +
                ". Attempting a network connection. Driver:" + _driver + " CN String:" + _cnString +
                ", User:" + _user);

            try
            {
                // Loading and instantiating the driver class registers it with DriverManager, so
                // the following getConnection can resolve the jdbc:db2 URL.
                Class.forName(_driver).newInstance();
                connection = DriverManager.getConnection(_cnString, _user, _pwd);
            }
            catch (Exception ez)
            {
                logError("Remote CN failed:" + ez.getMessage() + ". Attempting local DB cn. Driver:" + _cnString);
            }
        }
        // Returns null when both attempts fail; callers then throw on createStatement or
        // prepareStatement inside their try blocks and fall back to their empty, default or false
        // results.
        return connection;
    }


    /**
     * Errors on close are swallowed so that a result set or statement that fails to close never
     * keeps the connection from being closed next.
     */
    private void close(Connection con) {
        if (con != null) {
            try {
                con.close();
            }   // DB might be down
            catch (Throwable t) {}
        }
    }

    private void close(java.sql.Statement st) {
        if (st != null) {
            try {
                st.close();
            }   // DB might be down
            catch (Throwable t) {}
        }
    }

    private void close(java.sql.ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            }   // DB might be down
            catch (Throwable t) {}
        }
    }

    /**
     * Protected so a subclass can route output elsewhere; normal messages go to standard output
     * and errors to standard error, both prefixed with the class name.
     */
    protected void log(String str) {
        System.out.println("[AgentDatabase] " + str);
    }

    protected void logError(String str) {
        System.err.println("[AgentDatabase] " + str);
    }
}
