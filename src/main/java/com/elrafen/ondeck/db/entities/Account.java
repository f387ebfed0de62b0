/*
 * Maps a row of the account table: static column specs give each column's name, default and
 * validator. The columns list joins those specs to the inherited EditableRemoteObject columns, and
 * columnNames is derived from that list; each instance then binds one property to each spec. The
 * class also feeds pickers through a selection flag, a section letter, a label and ordering by
 * "Last, First". For message routing it decides, for each message type, whether an address looks
 * usable or has been verified. Members and job signups hang off an account through one-to-many
 * links marked for cascade delete.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.I18N;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.EmailProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.PhoneProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.EmailColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.PhoneColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.db.xml.PushablePhoneColumn;
import com.elrafen.db.xml.PushableStringColumn;
import com.elrafen.ondeck.db.properties.AccountStatusProperty;
import com.elrafen.ondeck.db.properties.AdminTypeProperty;
import com.elrafen.ondeck.db.spec.AccountStatusColumnSpec;
import com.elrafen.ondeck.db.spec.AdminTypeColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.EmailUtil;
import com.elrafen.ondeck.util.MultiPickerItem;

import java.util.ArrayList;

/**
 * The single declared index covers the status column.
 */
@Indexes(
        @Index(columnNames = "status")
)
public class Account extends EditableRemoteObject<Account> implements MultiPickerItem<Account>, MessageRecipient {

    public static final String TABLE_NAME = "account";

    /**
     * The name columns have a null default and carry NotNullValidator, unlike the address columns
     * below, whose default is an empty string.
     */
    public static final StringColumnSpec<Account> FIRST_NAME = new StringColumnSpec<Account>("firstName", null, NotNullValidator.validator);
    public static final StringColumnSpec<Account> LAST_NAME = new StringColumnSpec<Account>("lastName", null, NotNullValidator.validator);

    public static final PushableStringColumn<Account> ADDRESS = new PushableStringColumn<Account>("address", "");
    public static final PushableStringColumn<Account> CITY = new PushableStringColumn<Account>("city", "");
    public static final PushableStringColumn<Account> STATE = new PushableStringColumn<Account>("state", "");
    public static final PushableStringColumn<Account> ZIP = new PushableStringColumn<Account>("zip", "");

    public static final EmailColumnSpec<Account> EMAIL = new EmailColumnSpec<Account>("email");

    public static final EmailColumnSpec<Account> EMAIL_OPT1 = new EmailColumnSpec<Account>("emailOpt1");
    public static final EmailColumnSpec<Account> EMAIL_OPT2 = new EmailColumnSpec<Account>("emailOpt2");
    /**
     * New accounts start as UNSET status and NotAnAdmin type unless another value is given.
     */
    public static final AccountStatusColumnSpec<Account> STATUS = new AccountStatusColumnSpec<Account>("status", AccountStatusMobile.UNSET);
    public static final AdminTypeColumnSpec<Account> ADMIN_TYPE = new AdminTypeColumnSpec<Account>("adminType", AdminType.NotAnAdmin);
    public static final BooleanColumnSpec<Account> HAS_VERIFIED_EMAIL = new BooleanColumnSpec<Account>("hasVerifiedEmail", false);
    public static final BooleanColumnSpec<Account> HAS_VERIFIED_SMS = new BooleanColumnSpec<Account>("hasVerifiedSMS", false);
    public static final BooleanColumnSpec<Account> IS_ONDECK_USER = new BooleanColumnSpec<Account>("ondeckUser", false);
    public static final PushablePhoneColumn<Account> HOME_PHONE = new PushablePhoneColumn<Account>("homePhone");
    public static final PhoneColumnSpec<Account> WORK_PHONE = new PhoneColumnSpec<Account>("workPhone");
    public static final PushablePhoneColumn<Account> EMERGENCY_PHONE = new PushablePhoneColumn<Account>("emergencyPhone");
    public static final PushableStringColumn<Account> EMERGENCY_CONTACT = new PushableStringColumn<Account>("emergencyContact");
    public static final PhoneColumnSpec<Account> SMS = new PhoneColumnSpec<Account>("smsNumber");
    public static final PhoneColumnSpec<Account> SMS2 = new PhoneColumnSpec<Account>("smsNumber2");
    public static final FKColumnSpec<Account, SMSCarrier> SMS_CARRIER = new FKColumnSpec<Account, SMSCarrier>("smsCarrierID", Account.class, SMSCarrier.class);
    public static final FKColumnSpec<Account, SMSCarrier> SMS_CARRIER2 = new FKColumnSpec<Account, SMSCarrier>("smsCarrier2ID", Account.class, SMSCarrier.class);

    /**
     * Inherited columns come first, then these 22 in the listed order. IS_ONDECK_USER is declared
     * earlier but listed last; any new spec must be added here too, or it is not part of columns.
     */
    public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(
            EditableRemoteObject.columns,
            FIRST_NAME,
            LAST_NAME,
            ADDRESS,
            CITY,
            STATE,
            ZIP,
            EMAIL,
            EMAIL_OPT1,
            EMAIL_OPT2,
            STATUS,
            ADMIN_TYPE,
            HAS_VERIFIED_EMAIL,
            HAS_VERIFIED_SMS,
            HOME_PHONE,
            WORK_PHONE,
            EMERGENCY_PHONE,
            EMERGENCY_CONTACT,
            SMS,
            SMS2,
            SMS_CARRIER,
            SMS_CARRIER2,
            IS_ONDECK_USER
    );

    /**
     * Must stay below columns, because static initializers run in source order and would otherwise
     * receive null.
     */
    public static final String[] columnNames = initializeColumnNames(columns);
    
    /**
     * Names are kept as trimmed text, while the address fields use plain StringProperty.
     */
    public final TrimmedStringProperty<Account> firstName = new TrimmedStringProperty<Account>(this, FIRST_NAME);
    public final TrimmedStringProperty<Account> lastName = new TrimmedStringProperty<Account>(this, LAST_NAME);
    public final StringProperty<Account> address = new StringProperty<Account>(this, ADDRESS);
    public final StringProperty<Account> city = new StringProperty<Account>(this, CITY);
    public final StringProperty<Account> state = new StringProperty<Account>(this, STATE);
    public final StringProperty<Account> zip = new StringProperty<Account>(this, ZIP);

    public final EmailProperty<Account> email = new EmailProperty<Account>(this, EMAIL);
    public final EmailProperty<Account> emailOpt1 = new EmailProperty<Account>(this, EMAIL_OPT1);
    public final EmailProperty<Account> emailOpt2 = new EmailProperty<Account>(this, EMAIL_OPT2);

    public final AccountStatusProperty<Account> status = new AccountStatusProperty<Account>(this, STATUS);
    public final AdminTypeProperty<Account> adminType = new AdminTypeProperty<Account>(this, ADMIN_TYPE);

    public final BooleanProperty<Account> hasVerifiedEmail = new BooleanProperty<Account>(this, HAS_VERIFIED_EMAIL);
    public final BooleanProperty<Account> hasVerifiedSMS = new BooleanProperty<Account>(this, HAS_VERIFIED_SMS);
    public final BooleanProperty<Account> isOndeckUser = new BooleanProperty<Account>(this, IS_ONDECK_USER);

    public final PhoneProperty<Account> homePhone = new PhoneProperty<Account>(this, HOME_PHONE);
    public final PhoneProperty<Account> workPhone = new PhoneProperty<Account>(this, WORK_PHONE);
    public final PhoneProperty<Account> emergencyPhone = new PhoneProperty<Account>(this, EMERGENCY_PHONE);
    /**
     * The emergency contact's name, as trimmed text.
     */
    public final TrimmedStringProperty<Account> emergencyContact = new TrimmedStringProperty<Account>(this, EMERGENCY_CONTACT);

    public final PhoneProperty<Account> sms = new PhoneProperty<Account>(this, SMS);
    public final PhoneProperty<Account> sms2 = new PhoneProperty<Account>(this, SMS2);
    public final FKProperty<Account, SMSCarrier> smsCarrier = new FKProperty<Account, SMSCarrier>(this, SMS_CARRIER);
    public final FKProperty<Account, SMSCarrier> smsCarrier2 = new FKProperty<Account, SMSCarrier>(this, SMS_CARRIER2);
    
    /**
     * Members are linked through Member.ACCOUNT, and job signups through JobSignup.VOLUNTEER.
     */
    @CascadeDelete
    public final OneToMany<Account, Member> members = new OneToMany<Account, Member>(this, Member.ACCOUNT);

    @CascadeDelete
    public final OneToMany<Account, JobSignup> jobs = new OneToMany<Account, JobSignup>(this, JobSignup.VOLUNTEER);

    /**
     * Picker selection state lives only in memory; it is not a column and is left out of
     * getProperties.
     */
    private boolean selected = false;

    /**
     * The same as Account(null, false); the shared DB.account instance is built this way.
     */
    public Account() {
        super(null, false);
    }

    public Account(long dbid) {
        super(dbid);
    }

    public Account(POM pom, boolean generate) {
        super(pom, generate);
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

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public Account makeTemplate() {
        return new Account();
    }

    /**
     * Loads the members whose ACCOUNT column equals this account's id, using a blank Member as the
     * type template for the query.
     */
    public ArrayList<Member> getMembers(POM em)
    {
        return em.getAll(new Member(null, false), Member.ACCOUNT, id.get());
    }
    
	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
		return null;
	}

    /**
     * Formats as "Last, First", for example "Smith, Ann". A null name prints as "null" through
     * String.format.
     */
    public String getFullName() {
        return String.format("%s, %s", lastName.get(), firstName.get());
    }

	@Override
	protected void clearCachedData() {
	}

	/**
	 * Appends these 22 properties to the superclass's list in the same order as the columns; the
	 * OneToMany links and selected are not included.
	 */
	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(), new ManagedObjectProperty<?>[] {
                firstName, lastName, address, city, state, zip, email, emailOpt1, emailOpt2,
                status, adminType, hasVerifiedEmail, hasVerifiedSMS, homePhone, workPhone,
                emergencyPhone, emergencyContact, sms, sms2, smsCarrier, smsCarrier2, isOndeckUser
        });
	}

    /**
     * Compares the full names case-sensitively, so "de Vries, Jan" sorts after "Zane, Amy" because
     * lowercase letters come after uppercase ones.
     */
    @Override
    public int compareTo(Account o) {
        return getFullName().compareTo(o.getFullName());
    }

    /**
     * The section key is the upper-cased first letter of the trimmed last name, so " smith" gives
     * "S".
     */
    @Override
    public String getPickerSectionKey(POM pom, I18N i18n) {

        String rv = lastName.get().trim();

        // A blank last name maps to "-", because substring(0, 1) on an empty string would throw.
        if(rv.equalsIgnoreCase(""))
        {
            rv="-";
        }

        return rv.substring(0, 1).toUpperCase();
    }

    @Override
    public String getPickerItemLabel(POM pom, I18N i18n) {
        return getFullName();
    }

    /**
     * Only the primary email and primary SMS number are checked; emailOpt1, emailOpt2 and sms2
     * never count. INSTANT depends only on the user flag, and any other type gives false.
     */
    @Override
    public boolean hasValidLookingAddressFor(MessageType mt, POM pom) {
        boolean result = false;

        switch (mt) {
            case EMAIL:
                result = EmailUtil.isValidAddress(email.get());
                break;
            case SMS:
                // The isNull check comes first so that get().length() is never called on a missing
                // number.
                result = (sms.isNull() == false && sms.get().length() > 0);
                break;
            case INSTANT:
                result = isOndeckUser.get();
                break;
        }
        return result;
    }

    /**
     * Reads the stored verification flags; for INSTANT this gives the same answer as
     * hasValidLookingAddressFor.
     */
    @Override
    public boolean hasVerifiedAddressFor(MessageType mt, POM pom) {
        boolean result = false;
        switch (mt) {
            case EMAIL:
                result = hasVerifiedEmail.get();
                break;
            case SMS:
                result = hasVerifiedSMS.get();
                break;
            case INSTANT:
                result = isOndeckUser.get();
                break;
        }
        return result;
    }
    
    /**
     * A fixed subset for XML attributes: firstName is included but lastName, the emails, SMS
     * fields, status and flags are not.
     */
    @Override
    public ManagedObjectProperty<?>[] getPropertiesForXMLAttributes() {
    	return new ManagedObjectProperty<?>[] {
    		firstName, address, city, state, zip, homePhone, workPhone, emergencyPhone, emergencyContact
    	};
    }
}
