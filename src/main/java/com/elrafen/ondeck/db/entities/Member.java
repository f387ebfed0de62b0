/*
 * Models the persisted member record behind the "member" table. Static column specs describe each
 * column, and each instance binds one property per spec. The full column list and the name array
 * are built once, from the parent's columns plus these. An instance also serves as a selectable
 * picker item, a message recipient and an ISwimmer. For XML streaming, a fixed subset of
 * properties becomes attributes and any linked photo becomes a child element.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.constants.Gender;
import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.I18N;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.DateProperty;
import com.elrafen.db.properties.EmailProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.PhoneProperty;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.DateColumnSpec;
import com.elrafen.db.spec.EmailColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.LongColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.db.xml.PushableAccountStatusColumn;
import com.elrafen.db.xml.PushableDateColumn;
import com.elrafen.db.xml.PushableFKColumn;
import com.elrafen.db.xml.PushablePhoneColumn;
import com.elrafen.db.xml.PushableStringColumn;
import com.elrafen.ondeck.abstractmeet.IResult;
import com.elrafen.ondeck.abstractmeet.ISwimmer;
import com.elrafen.ondeck.db.properties.AccountStatusProperty;
import com.elrafen.ondeck.db.properties.GenderProperty;
import com.elrafen.ondeck.db.spec.GenderColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.EmailUtil;
import com.elrafen.ondeck.util.MultiPickerItem;
import com.elrafen.util.DateUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * Declares a composite index on status then accountID, and a separate index on rosterID alone.
 */
@Indexes( {
	@Index(
			columnNames = { "status", "accountID" } ),
	@Index(
			columnNames = "rosterID" ) } )
public class Member extends EditableRemoteObject<Member> implements StreamableXMLObject, MultiPickerItem<Member>, MessageRecipient, ISwimmer {

	// Picker selection state, held only in memory: it has no column spec, and every constructor
	// resets it to false.
	private boolean selected;
	// Reset to 0 by clearCachedData and by every constructor; otherwise it changes only through
	// setCachedTime.
	private int cachedTime;
	public boolean pickByRoster;
	
	public static final String TABLE_NAME = "member";
	// First and last name default to null and carry NotNullValidator; byNameComparator and
	// getPickerSectionKey call get() on them with no null check.
	public static final StringColumnSpec<Member> FIRST_NAME = new StringColumnSpec<Member>( "firstName", null, NotNullValidator.validator );
	public static final StringColumnSpec<Member> LAST_NAME = new StringColumnSpec<Member>( "lastName", null, NotNullValidator.validator );
	// A member with no gender stored falls back to Gender.Mixed.
	public static final GenderColumnSpec<Member> GENDER = new GenderColumnSpec<Member>( "gender", Gender.Mixed );
	public static final EmailColumnSpec<Member> EMAIL = new EmailColumnSpec<Member>( "email" );
	// Status starts as UNSET and both verification flags start as false, so a new member has no
	// verified address until they are set.
	public static final PushableAccountStatusColumn<Member> STATUS = new PushableAccountStatusColumn<Member>( "status", AccountStatusMobile.UNSET );
	public static final BooleanColumnSpec<Member> HAS_VERIFIED_EMAIL =  new BooleanColumnSpec<Member>( "hasVerifiedEmail", false );
	public static final BooleanColumnSpec<Member> HAS_VERIFIED_SMS =  new BooleanColumnSpec<Member>( "hasVerifiedSMS", false );
	public static final PushablePhoneColumn<Member> SMS =  new PushablePhoneColumn<Member>( "smsNumber" );
	public static final DateColumnSpec<Member> DOB = new DateColumnSpec<Member>("dob");
	public static final PushableDateColumn<Member> DATE_DIVING_CERTIFIED = new PushableDateColumn<Member>("dateDivingCertified");
	public static final FKColumnSpec<Member, Account> ACCOUNT = new FKColumnSpec<Member, Account>("accountID", Member.class, Account.class );
	public static final PushableFKColumn<Member, Roster> ROSTER = new PushableFKColumn<Member, Roster>("rosterID", Member.class, Roster.class );
	public static final PushableFKColumn<Member, Location> LOCATION = new PushableFKColumn<Member, Location>("locationID", Member.class, Location.class );
	public static final PushableFKColumn<Member, BillingGroup> BILLING_GROUP = new PushableFKColumn<Member, BillingGroup>("billingGroupID", Member.class, BillingGroup.class );
	public static final PushableFKColumn<Member, SubBillingGroup> SUBBILLING_GROUP = new PushableFKColumn<Member, SubBillingGroup>("subBillingGroupID", Member.class, SubBillingGroup.class );
	public static final PushableFKColumn<Member, SMSCarrier> SMS_CARRIER = new PushableFKColumn<Member, SMSCarrier>("smsCarrierID", Member.class, SMSCarrier.class );
	public static final FKColumnSpec<Member, MediaFile> PHOTO = new FKColumnSpec<Member, MediaFile>( "MemberPhoto", Member.class, MediaFile.class );
	// ID card and preferred name default to an empty string and have no validator, so they may
	// legitimately be blank.
	public static final StringColumnSpec<Member> ID_CARD = new StringColumnSpec<Member>( "IDCard", "", null );	
	public static final StringColumnSpec<Member> PREFERRED_NAME = new StringColumnSpec<Member>( "preferredName", "", null );	
	public static final LongColumnSpec<Member> IDENTITY = new LongColumnSpec<Member>( "identityDBID");
	public static final IntColumnSpec<Member> PHOTOSTATE = new IntColumnSpec<Member>( "photoState");
	public static final PushableStringColumn<Member> PHYSICIAN_NAME = new PushableStringColumn<Member>( "physicianName");
	public static final PushableStringColumn<Member> PHYSICIAN_NUMBER = new PushableStringColumn<Member>( "physicianNumber");
	public static final PushableStringColumn<Member> MEDICAL_NOTES = new PushableStringColumn<Member>( "medicalNotes");
	public static final PushableStringColumn<Member> MEDICATIONS = new PushableStringColumn<Member>( "medications");
	
	// Java runs static initializers in textual order, so this list must stay below every spec it
	// names, or it would capture nulls; the parent's columns come first.
	@SuppressWarnings("unchecked")
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns( EditableRemoteObject.columns, FIRST_NAME, LAST_NAME, GENDER, EMAIL, 
																					PREFERRED_NAME, ID_CARD, STATUS, HAS_VERIFIED_EMAIL, 
																					HAS_VERIFIED_SMS, SMS, SMS_CARRIER, DOB, DATE_DIVING_CERTIFIED,
																					ACCOUNT, ROSTER, LOCATION, BILLING_GROUP, SUBBILLING_GROUP, PHOTO,
																					IDENTITY,PHOTOSTATE, PHYSICIAN_NAME, PHYSICIAN_NUMBER, MEDICAL_NOTES, MEDICATIONS );
	
	// Derived from columns, so it must be declared after it.
	public static final String[] columnNames = initializeColumnNames( columns );

	// Sorts by last name and uses first name only to break ties, with case-sensitive String
	// comparison; for example, "Lee, Ann" sorts before "Lee, Bob" because the last names match and
	// "Ann" is less than "Bob".
	public static Comparator<Member> byNameComparator = new Comparator<Member>() {
		@Override
		public int compare( Member first, Member second ) {
			return ( first.lastName.get().equals( second.lastName.get() ) ) ? first.firstName.get().compareTo( second.firstName.get() ) : first.lastName.get().compareTo( second.lastName.get() );
		}
	};
	
	// Collects the UnofficialResult rows whose SWIMMER column points back at this member;
	// getUnofficialResults reads it through a POM.
	public final OneToMany<Member, UnofficialResult> unofficialResults = new OneToMany<Member, UnofficialResult>(this, UnofficialResult.SWIMMER);
	// Each property binds this instance to one static column spec, so reads and writes go through
	// that spec's name, default and validator.
	public final TrimmedStringProperty<Member> firstName = new TrimmedStringProperty<Member>(this, FIRST_NAME);
	public final TrimmedStringProperty<Member> lastName = new TrimmedStringProperty<Member>(this, LAST_NAME);	
	public final TrimmedStringProperty<Member> preferredName = new TrimmedStringProperty<Member>(this, PREFERRED_NAME); 
	public final TrimmedStringProperty<Member> IDCard = new TrimmedStringProperty<Member>(this, ID_CARD);
	public final GenderProperty<Member> gender = new GenderProperty<Member>(this, GENDER);
	public final EmailProperty<Member> email = new EmailProperty<Member>(this, EMAIL);	
	public final AccountStatusProperty<Member> status = new AccountStatusProperty<Member>( this, STATUS );
	public final BooleanProperty<Member> hasVerifiedEmail = new BooleanProperty<Member>( this, HAS_VERIFIED_EMAIL );
	public final BooleanProperty<Member> hasVerifiedSMS = new BooleanProperty<Member>( this, HAS_VERIFIED_SMS );
	public final PhoneProperty<Member> sms = new PhoneProperty<Member>( this, SMS);
	public final DateProperty<Member> dob = new DateProperty<Member>( this, DOB );
	public final DateProperty<Member> dateDivingCertified = new DateProperty<Member>(this, DATE_DIVING_CERTIFIED);
	public final FKProperty<Member,MediaFile> photo = new FKProperty<Member,MediaFile>(this,PHOTO);
	public final FKProperty<Member, Account> account = new FKProperty<Member, Account>( this, ACCOUNT );
	public final FKProperty<Member, SMSCarrier> smsCarrier = new FKProperty<Member, SMSCarrier>( this, SMS_CARRIER);
	public final FKProperty<Member, Roster> roster = new FKProperty<Member, Roster>( this, ROSTER );
	public final FKProperty<Member, Location> location = new FKProperty<Member, Location>( this, LOCATION );
	public final FKProperty<Member, BillingGroup> billingGroup = new FKProperty<Member, BillingGroup>( this, BILLING_GROUP );
	public final FKProperty<Member, SubBillingGroup> subbillingGroup = new FKProperty<Member, SubBillingGroup>( this, SUBBILLING_GROUP );
	public final LongProperty<Member> identityDBID = new LongProperty<Member>( this, IDENTITY );
	public final IntProperty<Member> photoState = new IntProperty<Member>(this, PHOTOSTATE );
	public final TrimmedStringProperty<Member> physicianName = new TrimmedStringProperty<Member>(this, PHYSICIAN_NAME);
	public final TrimmedStringProperty<Member> physicianNumber = new TrimmedStringProperty<Member>(this, PHYSICIAN_NUMBER);
	public final TrimmedStringProperty<Member> medicalNotes = new TrimmedStringProperty<Member>(this, MEDICAL_NOTES);
	public final TrimmedStringProperty<Member> medications = new TrimmedStringProperty<Member>(this, MEDICATIONS);
	
	// Maps photo states to the integers held in the photoState IntProperty; for example, dbVal()
	// of Updated is 2. Use dbVal rather than ordinal() when storing.
	public static enum PhotoState {
		None(0), Valid(1), Updated(2);
		private int val;
		
		private PhotoState(int dbval) {
			val = dbval;
		}
		public int dbVal() { return val; }
	}
	
	// Builds a member for an existing database id; the transient picker and cache fields are reset
	// here because they are not columns.
	public Member(int dbid) {
		super(dbid);
		selected = false;
		cachedTime = 0;
		pickByRoster = false;
	}
	
	// The POM and generateDBID flag pass straight to the parent, which decides whether a new id is
	// issued.
	public Member(POM em, boolean generateDBID) {
		super(em, generateDBID);
		selected = false;
		cachedTime = 0;
		pickByRoster = false;
	}
	// Same as makeTemplate: no POM and no generated id.
	public Member() {
		this(null, false);
		
	}



	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs() {
		return columns;
	}

	@Override
	public void setSelected( boolean select ) {
		selected = select;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}
	
	// Returns a blank member with no POM and no generated id.
	@Override
	public Member makeTemplate() {
		return new Member(null, false);
	}

	// Returns null, not an empty list, when no photo is linked, so callers must check for null.
	// The photo's tag is set to "MemberPhoto", which matches the PHOTO column name, on the shared
	// MediaFile object.
	@Override
	public ArrayList<StreamableXMLObject> getXMLChildren( POM em ) {
		ArrayList<StreamableXMLObject> list = null;
		MediaFile pic = photo.get(em);
		if (pic != null) {
			list = new ArrayList<StreamableXMLObject>(1);
			pic.setTagName("MemberPhoto");
			list.add(pic);
		}
		return list;
	}
	
	// Joins the two names with one space through the properties' toString.
	public String getFullName() {
		return firstName.toString() + " " + lastName.toString();
	}
	
	// Uses the preferred name in place of the first name only when it is non-empty; for example,
	// preferred "Al" with last "Lee" gives "Al Lee", and a blank preferred name falls back to
	// getFullName.
	public String getPreferredName() {
		if (preferredName!=null && preferredName.toString().length()>0) {
			return preferredName.toString() + " " + lastName.toString();
		} else {
			return getFullName();
		}
		
	}
	
	// For example, first "Ann" and last "Lee" give "Lee, Ann"; compareTo and the picker label both
	// use this form.
	public String getFullNameLastFirst() {
		return lastName.toString() + ", " + firstName.toString();
	}
	
	// Twelve properties go out as XML attributes. Names, gender, email, date of birth, account and
	// photo are not among them; the photo is sent instead as a child element through
	// getXMLChildren.
	@Override
	public ManagedObjectProperty<?>[] getPropertiesForXMLAttributes() {
		return new ManagedObjectProperty<?>[] { roster, location, billingGroup, subbillingGroup, dateDivingCertified, sms, smsCarrier, status, physicianName, physicianNumber, medicalNotes, medications }; 
	}

	@Override
	public void onDelete( POM pom ) {
		
	}

	// Appends this class's properties after the parent's; the order here is alphabetical-ish and
	// differs from the column order in columns.
	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties( super.getProperties(), IDCard, account, billingGroup, dateDivingCertified, dob, email, firstName, gender, hasVerifiedEmail, hasVerifiedSMS, lastName, location, photo, preferredName, roster, sms, smsCarrier, status, subbillingGroup, identityDBID, photoState, physicianName, physicianNumber, medicalNotes, medications );
	}
	
	// Clearing the cache only zeroes cachedTime.
	@Override
	protected void clearCachedData() {
		setCachedTime(0);
	}

	public int getCachedTime() {
		return cachedTime;
	}

	public void setCachedTime(int cachedTime) {
		this.cachedTime = cachedTime;
	}

	// Compares whole "last, first" strings, which can order members differently from
	// byNameComparator. For "Lee, X" against "Lee Ann, Y", the comma (44) follows the space (32),
	// so "Lee Ann" comes first here. byNameComparator instead puts "Lee" first.
	@Override
	public int compareTo(Member other) {
		return this.getFullNameLastFirst().compareTo(other.getFullNameLastFirst());
	}
	
	//################### MultiPickerItem #####	
	@Override
	public String getPickerSectionKey( POM pom, I18N i18n ) {
		// A blank or whitespace-only last name becomes "-", so that substring(0, 1) never runs on
		// an empty string; for example, "lee" gives section "L".
		String rv = lastName.get().trim();
		if ( rv.equalsIgnoreCase( "" ) ) {
			rv = "-";
		}
		return rv.substring( 0, 1 ).toUpperCase();
	}
	
	@Override
	public String getPickerItemLabel( POM pom, I18N i18n ) {
		return getFullNameLastFirst();
	}
	
	//################### MessageRecipient interface #################
	@Override
	public boolean hasValidLookingAddressFor( MessageType mt, POM pom) {
		// EMAIL defers to EmailUtil's format check. SMS only needs a non-null, non-empty number,
		// with no format check. Any other type leaves the result false.
		boolean result = false;
		switch ( mt ) {
			case EMAIL:
				result = EmailUtil.isValidAddress( email.get() );
				break;
			case SMS:
				result = ( !sms.isNull() && sms.get().length() > 0 ) ? true : false;
				break;
			case INSTANT:
				// A member with no account has no INSTANT address.
				Account acct = account.get( pom );
				result = acct != null && acct.isOndeckUser.get();
				break;
		}
		return result;
	}
	
	@Override
	public boolean hasVerifiedAddressFor( MessageType mt, POM pom) {
		boolean result = false;
		switch ( mt ) {
			case EMAIL:
				result = hasVerifiedEmail.get();
				break;
			case SMS:
				result = hasVerifiedSMS.get();
				break;
			case INSTANT:
				Account acct = account.get( pom );
				result = acct != null && acct.isOndeckUser.get();
				break;
		}
		return result;
	}

	@Override
	public String getFirstName() {
		return firstName.get();
	}

	@Override
	public String getLastName() {
		return lastName.get();
	}

	// A Member is already its own member record, so the POM is not needed.
	@Override
	public Member getElraFenMember( POM pom ) {
		return this;
	}
	
	// Copies into a new list because ArrayList<UnofficialResult> is not an ArrayList<IResult>
	// under Java generics; the copy keeps the same order.
	public ArrayList<IResult> getUnofficialResults( POM pom ){
		ArrayList<UnofficialResult> tmp = unofficialResults.get(pom);
		ArrayList<IResult> rv = new ArrayList<IResult>(tmp.size());
		for (UnofficialResult r : tmp) {
			rv.add(r);
		}
		return rv;
	}
	
	// Age is measured against the current date from the stored date of birth; DateUtil does the
	// calculation.
	public int getAge(){
		return DateUtil.getAgeAtDate(dob.get(), new Date());
	}
}
