package com.ibm.mobile.analytics.server.migration.elasticsearch;

/**
 * 
 * Implement this interface to migrate data from one version of ElasticSearch Documents to another
 *
 */
public interface MigrateData {

	/**
	 * Checks if this migration should be performed.
	 * 
	 * @return true if the migration should be performed
	 */
	public boolean canPerformMigration();

	/**
	 * Performs the migration 
	 */
	public void performMigration();

}
