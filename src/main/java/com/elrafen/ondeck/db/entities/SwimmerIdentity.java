/*
 * Remote entity for a swimmer's identity, stored in table "swimmer_identity": required trimmed
 * first and last names and a gender that defaults to Mixed. Touchpad entries, meet-team rows and
 * relay rows that point back through their SWIMMER column are cascade-deleted with it. As an
 * ISwimmer it reaches the Member accounts whose identityDBID matches its dbid. getElraFenMember
 * picks one of those members, and getUnofficialResults delegates to that member. The selected and
 * hasCheckedIn flags are plain fields, not columns.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.constants.Gender;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.ondeck.abstractmeet.IResult;
import com.elrafen.ondeck.abstractmeet.ISwimmer;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.properties.GenderProperty;
import com.elrafen.ondeck.db.spec.GenderColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;
import java.util.Comparator;

public class SwimmerIdentity extends ManagedRemoteObject<SwimmerIdentity> implements ISwimmer
{
	public static final String TABLE_NAME = "swimmer_identity";
	public static final StringColumnSpec<SwimmerIdentity> FIRST_NAME = new StringColumnSpec<>("firstName", null, NotNullValidator.validator);
	public static final GenderColumnSpec<SwimmerIdentity> GENDER = new GenderColumnSpec<>("gender", Gender.Mixed);
	public static final StringColumnSpec<SwimmerIdentity> LAST_NAME = new StringColumnSpec<>("lastName", null, NotNullValidator.validator);
	
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedRemoteObject.columns,FIRST_NAME,LAST_NAME,GENDER);
	public static final String[] columnNames = initializeColumnNames(columns);
	public final TrimmedStringProperty<SwimmerIdentity> firstName;
	public final TrimmedStringProperty<SwimmerIdentity> lastName;
	public final GenderProperty<SwimmerIdentity> gender;

	@CascadeDelete
	public final OneToMany<SwimmerIdentity, TouchpadEntry> individualEntries;

	@CascadeDelete
	public final OneToMany<SwimmerIdentity, TouchpadMeetTeamSwimmer> meetTeams;

	@CascadeDelete
	public final OneToMany<SwimmerIdentity, TouchpadRelaySwimmer> relays;

	/**
	 * Sorts by last name, and by first name when the last names are equal, using case-sensitive
	 * String order. For example, (Ann, Lee) sorts before (Bob, Lee), and both sort after (Zed,
	 * Kim). A null name throws.
	 */
	public static Comparator<SwimmerIdentity> byNameComparator = new Comparator<SwimmerIdentity>()
	{
		@Override
		public int compare(SwimmerIdentity a, SwimmerIdentity b)
		{
			return a.lastName.get().equals(b.lastName.get()) ?
				a.firstName.get().compareTo(b.firstName.get()) :
				a.lastName.get().compareTo(b.lastName.get());
		}
	};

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

	public SwimmerIdentity()
	{
		firstName = new TrimmedStringProperty<>(this, FIRST_NAME);
		lastName = new TrimmedStringProperty<>(this, LAST_NAME);
		gender = new GenderProperty<>(this, GENDER);
		// Each one-to-many link is keyed by the child table's SWIMMER column, which refers back to
		// this identity.
		individualEntries = new OneToMany<SwimmerIdentity, TouchpadEntry>(this, TouchpadEntry.SWIMMER);
		meetTeams = new OneToMany<SwimmerIdentity, TouchpadMeetTeamSwimmer>(this, TouchpadMeetTeamSwimmer.SWIMMER);
		relays = new OneToMany<SwimmerIdentity, TouchpadRelaySwimmer>(this, TouchpadRelaySwimmer.SWIMMER);
	}

	/**
	 * this() runs first so that every property exists before the values are set.
	 */
	public SwimmerIdentity(long dbid, String fname, String lname, Gender g)
	{
		this();
		this.dbid.set(dbid);
		this.firstName.set(fname);
		this.lastName.set(lname);
		this.gender.set(g);
	}

	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs()
	{
		return columns;
	}

	/**
	 * This is selection state in memory only. It is not a column, so it is neither saved nor
	 * compared by equals.
	 */
	private boolean selected = false;
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public boolean isSelected()
	{
		return selected;
	}

	@Override
	public SwimmerIdentity makeTemplate()
	{
		return new SwimmerIdentity();
	}

	@Override
	public ArrayList<StreamableXMLObject> getXMLChildren(POM em)
	{
		return null;
	}

	@Override
	public String getFullName()
	{
		return firstName.toString() + " " + lastName.toString();
	}

	public String getFullNameLastFirst()
	{
		return lastName.toString() + ", " + firstName.toString();
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties()
	{
		// The order of the properties does not affect equals, because equals matches them by
		// column spec.
		return joinedProperties(super.getProperties(), firstName,gender,lastName);
	}

	/**
	 * Two identities are equal when every property pair sharing the same column-spec instance
	 * compares equal, so distinct objects with the same stored values count as equal. Properties
	 * that exist on only one side are ignored.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof SwimmerIdentity)
		{
			ManagedObjectProperty<?>[] myProps = getProperties();
			ManagedObjectProperty<?>[] theirProps = ((SwimmerIdentity)obj).getProperties();

			for(ManagedObjectProperty<?> p : myProps)
			{
				for(ManagedObjectProperty<?> tp : theirProps)
				{
					if(tp.getColumnSpec() == p.getColumnSpec())
					{
						if(!tp.equals(p))
							return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// The hash is taken from dbid alone.
		return ((Long)dbid.get()).hashCode();
	}

	/**
	 * This check-in flag is a plain field, so it is lost when the object is reloaded.
	 */
	public boolean hasCheckedIn = false;

	@Override
	protected void clearCachedData() {

	}

	@Override
	public String getFirstName() {
		return this.firstName.get();
	}

	@Override
	public String getLastName() {
		return this.lastName.get();
	}

    @Override
    public Member getElraFenMember(POM pom) {
        Member m = null;
        // Finds every member whose identityDBID equals this identity's dbid.
        ArrayList<Member> members = pom.getAll(DB.member,
                new MatchCriteria[]{DB.member.identityDBID.equalCriteria(dbid.get())}, null);

        // A single match is returned as is. With several matches, the first ACTIVE member in list
        // order wins, and if none is active the first member is returned with a warning. A null or
        // empty result gives null.
        if(null!=members && members.size()==1)
        {
            m = members.get(0);
        }
        else if(null!=members && 0<members.size())
        {
            for (Member member : members)
            {
                if(member.status.get()==AccountStatusMobile.ACTIVE )
                {
                    m = member;
                    break;
                }
            }
            if(m==null)
            {
                //TODO:Handle case where an identity has more than one TU member.
                log.warning("No active member was found for swimmer identity. Returning an inactive one");
                m = members.get(0);
            }
        }
        return m;
    }

    @Override
    public ArrayList<IResult> getUnofficialResults(POM pom) {
        Member m = getElraFenMember(pom);
        // When no member is linked, the result is an empty list, never null.
        return m!=null ? m.getUnofficialResults(pom) : new ArrayList<>(0);

    }
}
