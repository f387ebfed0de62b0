/*
 * Stores a user's login, team and preference data as one row of the "user" table, with each column
 * described by a static spec and held per instance by a matching property object. The static
 * column list, which starts with the base ManagedObject columns, and the names derived from it are
 * shared by every User and returned by the overridden metadata methods. getProperties lists the
 * instance properties in the same order as that column list. The permission checks all delegate to
 * the stored AdminType, and getAccount resolves the user's Account through a POM lookup keyed on
 * userID.
 */
package com.elrafen.ondeck.db.prefs;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.TimestampProperty;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.spec.TimestampColumnSpec;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.AdminType;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.TeamLocation;
import com.elrafen.ondeck.db.properties.AdminTypeProperty;
import com.elrafen.ondeck.db.properties.TeamLocationProperty;
import com.elrafen.ondeck.db.spec.AdminTypeColumnSpec;
import com.elrafen.ondeck.db.spec.TeamLocationColumnSpec;

import java.util.ArrayList;
import java.util.logging.Logger;

public class User extends ManagedObject<User> {

	public static final String TABLE_NAME= "user";

	private static final Logger log = Logger.getLogger("User"); 
	/**
	 * The NotAnAdmin default given here is what AdminTypeProperty copies in its constructor, so a
	 * new User starts out as NotAnAdmin until a stored value is loaded.
	 */
	public static final AdminTypeColumnSpec<User>		ADMIN_TYPE		
														= new AdminTypeColumnSpec<User>("adminType", 
																						AdminType.NotAnAdmin);
	public static final StringColumnSpec<User>			PASSWORD		
														= new StringColumnSpec<User>("password");

	/**
	 * Foreign key column preference_id pointing at a Preference row; marked CascadeDelete along
	 * with the two hidden-item collections below.
	 */
	@CascadeDelete
	public static final FKColumnSpec<User, Preference>	PREFERENCES		
														= new FKColumnSpec<User, Preference>("preference_id", 
																							 User.class, 
																							 Preference.class);

	public static final BooleanColumnSpec<User>			REMEMBERED		= new BooleanColumnSpec<User>("remembered", 
																							 		  false);
	public static final StringColumnSpec<User>			TEAM			= new StringColumnSpec<User>("team");
	public static final IntColumnSpec<User>				USER_ID			= new IntColumnSpec<User>("userID");
	public static final StringColumnSpec<User>			USERNAME		= new StringColumnSpec<User>("username");
	public static final TeamLocationColumnSpec<User>	TEAM_LOCATION	
														= new TeamLocationColumnSpec<User>("team_location", 
																						   TeamLocation.Invalid);
	
	public static final BooleanColumnSpec<User>			AGREED_TO_TERMS	
														= new BooleanColumnSpec<User>("agreed_to_terms", 
																					  false);
	public static final TimestampColumnSpec<User>		LAST_USED		= new TimestampColumnSpec<User>("last_used");

	/**
	 * Base ManagedObject columns come first, then this class's specs; columnNames is computed once
	 * from this list when the class loads.
	 */
	public static final ArrayList<ColumnSpec<?>>		
														columns		= initializeColumns(
															ManagedObject.columns,
															ADMIN_TYPE,
															PASSWORD,
															PREFERENCES,
															REMEMBERED,
															TEAM,
															USER_ID,
															USERNAME,
															TEAM_LOCATION,
															AGREED_TO_TERMS,
															LAST_USED);  
	public static final String[]						columnNames	= initializeColumnNames(columns);

	/**
	 * Instance field initializers run before this body even though they are declared below it, so
	 * agreedToTerms already exists here; setting it to false matches the spec default.
	 */
	public User()
	{
		agreedToTerms.set(false);
	}
	public final AdminTypeProperty<User> adminType = new AdminTypeProperty<User>(this,
                                                                                 ADMIN_TYPE);

	/**
	 * Collection of LocationToHide rows whose USER column refers to this user.
	 */
	@CascadeDelete
	public final OneToMany<User, LocationToHide> hiddenLocations  = new OneToMany<User, LocationToHide>(this,
                                                                                                        LocationToHide.USER);

	@CascadeDelete
    public final OneToMany<User, RosterToHide>   hiddenRosters    = new OneToMany<User, RosterToHide>(this,
                                                                                                      RosterToHide.USER);

	
	public final StringProperty<User> 			password	= new StringProperty<User>(this, PASSWORD);
	public final FKProperty<User, Preference>	preferences	= new FKProperty<User, Preference>(this, 
																				   PREFERENCES);
	public final BooleanProperty<User>			remembered	= new BooleanProperty<User>(this, REMEMBERED);
	public final StringProperty<User>			team		= new StringProperty<User>(this, TEAM);

	
	public final TeamLocationProperty<User>		teamLocation	= new TeamLocationProperty<User>(this, 
																						 TEAM_LOCATION);

	public final BooleanProperty<User>			agreedToTerms	= new BooleanProperty<User>(this,
                                                                                            AGREED_TO_TERMS);
	public final TimestampProperty<User>		lastUsed		= new TimestampProperty<User>(this, LAST_USED);

	public final IntProperty<User>				userID		= new IntProperty<User>(this, USER_ID);
	public final StringProperty<User>			username	= new StringProperty<User>(this, USERNAME);
	

	/**
	 * The three metadata getters return shared static objects, so every User instance hands out
	 * the same array and list.
	 */
	@Override
	public String[] getColumnNames()
	{
		return columnNames;
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs()
	{
		return columns;
	}

	/**
	 * Returns a fresh User carrying only spec defaults, not a copy of this one.
	 */
	@Override
	public User makeTemplate()
	{
		return new User();
	}

	/**
	 * User holds no derived data, so there is nothing to clear.
	 */
	@Override
	protected void clearCachedData()
	{
	}
	
	/**
	 * Only column-backed properties appear here, in the same order as the columns list; the
	 * one-to-many collections are not included.
	 */
	@Override
	public ManagedObjectProperty<?>[] getProperties()
	{
		return joinedProperties(super.getProperties(),
								adminType,
								password,
								preferences,
								remembered,
								team,
								userID,
								username,
								teamLocation,
								agreedToTerms,
								lastUsed);
	}

	/**
	 * Always returns a non-null Account, either the one found or a stand-alone object whose dbid
	 * is set to this user's userID.
	 */
	public Account getAccount(POM pom)
	{
		Account rv = new Account();
		
		// Looks for an Account whose DBID equals this user's userID and fills rv if one is found.
		if(!pom.findAny(rv, Account.DBID, userID.get()))
		{
		    User.log.severe("Failed to find account for user!");
			// fall back to an account carrying only the user's id
			rv.dbid.set(userID.get());
		}
		
		return rv;
	}

	/**
	 * Like every permission check below, the answer depends only on the AdminType constant
	 * currently stored in adminType.
	 */
	public boolean canCreateVoiceNotes()
	{
		return adminType.get().canCreateVoiceNotes();
	}
	
	public boolean canEditMembers()
	{
		return adminType.get().canEditMembers();
	}

	public boolean canEditNews()
	{
		return adminType.get().canEditNews();
	}

	/**
	 * Tests to see if the User can edit the given account.
	 */
	public boolean canEditAccount(final int accountID, Account userAccount) {
		// Both the account id and the user's own Account are passed on, so the AdminType can
		// compare them.
		return adminType.get().canEditAccount(accountID, userAccount);
	}


	public boolean isAccountOfMember(final Member member) {
		return adminType.get().isAccountOfMember(member);
	}

	public boolean canEmailMembers()
	{
		return adminType.get().canEmailMembers();
	}

	public boolean canEditJobs()
	{
		return adminType.get().canEditJobs();
	}

	public boolean canVolunteer()
	{
		return adminType.get().canVolunteer();
	}

	public boolean canMakeDeckEntries()	
	{
		return adminType.get().canMakeDeckEntries();
	}

    public boolean canEditAttendance()
    {
        return adminType.get().canEditAttendance();
    }
    
    public boolean canEditWorkoutNotes() 
    {
    	return adminType.get().canEditWorkoutNotes();
    }

	public boolean canSyncEntryEdits() {
		return adminType.get().canSyncEntryEdits();
	}

	public boolean canEditHeatLane() {
		return adminType.get().canEditHeatLane();
	}
}
