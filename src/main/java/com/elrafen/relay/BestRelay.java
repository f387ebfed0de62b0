package com.elrafen.relay;

import com.elrafen.constants.Course;
import com.elrafen.constants.Gender;
import com.elrafen.constants.Stroke;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BestRelay
{
	public static final Logger log = Logger.getLogger("BestRelay"); //$NON-NLS-1$

	/**
	 * Callers implement this interface to make swimmer data available.
	 */
	public static interface ISwimmerInfo {
		/**
		 * Best seed time for a particular stroke/course.
		 * @param stroke
		 * @param course
		 * @return The best recorded time for the stroke/course.
		 *   Returns 0 if there is no time recorded.
		 */
		public int getBestTime(Stroke stroke, Course course);
		public Gender getGender();
	}

	public static interface IEventInfo {
		public Course getCourse();
		public int getMaleCount();
		public int getFemaleCount();
		public Gender[] getGenderPattern();
		public Stroke getStroke();
		public int[] getQualifyTimes();
		public Gender getGender();
	}

	/**
	 * Return the set of teams using the available swimmer set.
	 * May return an empty list if no team is possible.
	 * It will stop looking for teams when no further team can be formed or one of the following
	 * criteria are matched:
	 *   1. the entry limit is met, or
	 *   2. less than 4 swimmers remain.
	 * Teams outside the qualifying times are skipped and their swimmers are not used again.
	 * @param event
	 * @param swimmers the set of participants to use to form the teams.
	 * @param entryLimit the total number of teams to form.
	 * @return the list of teams, possibly empty.
	 */
	public List<ISwimmerInfo[]> getTeams(IEventInfo event, Set<ISwimmerInfo> swimmers, int entryLimit)
	{
		return getTeams(true, event, swimmers, entryLimit);
	}

	public List<ISwimmerInfo[]> getTeams(boolean enforceQualifyTime, IEventInfo event, Set<ISwimmerInfo> swimmers)
	{
		return getTeams(enforceQualifyTime, event, swimmers, Integer.MAX_VALUE);
	}

	public List<ISwimmerInfo[]> getTeams(boolean enforceQualifyTime, IEventInfo event, Set<ISwimmerInfo> swimmers, int entryLimit)
	{
		List<ISwimmerInfo[]> teams = new ArrayList<ISwimmerInfo[]>();
		SwimmerData data = new SwimmerData(swimmers);

		// Every new team needs 4 more swimmers. The pool shrinks only through useSwimmer, so the
		// loop stops once fewer than 4 remain or no team can be formed.
		while (data.swimmerCount() >= 4)
		{
			ISwimmerInfo[] team = null;
			if (event.getStroke() == Stroke.Medley)
			{
				team = findBestMedley(enforceQualifyTime, data, event);
			}
			else
			{
				team = findBestRelay(Boolean.valueOf(enforceQualifyTime), data, event);
			}

			if (team == null)
				break;
			else
			{
				// A team that fails the qualifying times is thrown away, but its swimmers are
				// still used up. This lets the next pass try different swimmers instead of
				// rebuilding the same team forever.
				if (enforceQualifyTime && !teamQualifies(event.getQualifyTimes(), event.getCourse(), event.getStroke(), team))
				{
					// Non-medley builders have already called useSwimmer on these members. The
					// calls here matter for medley teams, which findBestMedley only removes after
					// qualifying when enforcement is on.
					for (int i = 0; i < team.length; i++)
						data.useSwimmer(team[i]);
				}
				else
				{
					teams.add(team);
					log.log(Level.INFO, String.format("Found Team %d: ", teams.size()));
					for (int ii = 0; ii < team.length; ii++)
					{
						log.log(Level.INFO, "  Member: " + team[ii].toString());
					}
					// An entryLimit of 0 or less still returns one team, because the check runs
					// only after a team is added.
					if (teams.size() >= entryLimit)
						break;
				}
			}
		}
		return teams;
	}

	/**
	 * Returns null if any of the first 4 slots is empty; otherwise returns the same array.
	 */
	private ISwimmerInfo[] valid(ISwimmerInfo[] team)
	{
		for (int i = 0; i < 4; i++)
			if (team[i] == null)
			{
				team = null;
				break;
			}
		return team;
	}

	private ISwimmerInfo[] findBestRelay(SwimmerData data, IEventInfo event)
	{
		return findBestRelay(Boolean.valueOf(true), data, event);
	}

	private ISwimmerInfo[] findBestRelay(Boolean enforceQualifyTime, SwimmerData data, IEventInfo event)
	{
		ISwimmerInfo[] team;
		int minMales = event.getMaleCount();
		int minFemales = event.getFemaleCount();
		boolean hasGenderPattern = event.getGenderPattern() != null;
		Gender eventGender = event.getGender();

		if (hasGenderPattern)
		{
			team = createTeamFromGenderPattern(data, event);
		}
		else
		{
			if (eventGender == Gender.Mixed)
			{
				team = createTeamFromFastestSwimmers(data, minMales, minFemales, event.getStroke(), event.getCourse());
			}
			else /*eventGender is Male / Female*/
			{
				team = createTeamFromFastestSwimmers(data, eventGender, event.getStroke(), event.getCourse());
			}
		}
		return team;
	}

	/**
	 * Builds a single-gender team from the 4 fastest remaining swimmers of that gender. Swimmers
	 * chosen before a shortfall stay used even when null is returned.
	 */
	private ISwimmerInfo[] createTeamFromFastestSwimmers(SwimmerData data, Gender eventGender, Stroke stroke, Course course)
	{
		ISwimmerInfo[] team = new ISwimmerInfo[4];
		int idx = 0;
		while (idx < 4)
		{
			ISwimmerInfo member = data.getFastest(eventGender, stroke, course);
			if (member == null)
				return null;

			team[idx] = member;
			data.useSwimmer(member);
			idx++;
		}

		team = valid(team);
		return team;
	}

	/**
	 * Fills 4 slots fastest-first while meeting minimum male and female counts. Once one gender's
	 * remaining quota reaches 0 and the other's is still positive, only the other gender is drawn.
	 * When both are positive or both are met, the faster of the two is taken.
	 */
	ISwimmerInfo[] createTeamFromFastestSwimmers(SwimmerData data, int minMales, int minFemales, Stroke stroke, Course course)
	{
		ISwimmerInfo[] team = new ISwimmerInfo[4];
		for (int idx = 0; idx < 4; idx++)
		{
			ISwimmerInfo member = null;
			if ((minMales <= 0 && minFemales > 0))
			{
				member = data.getFastest(Gender.Female, stroke, course);
			}
			else if (minFemales <= 0 && minMales > 0)
			{
				member = data.getFastest(Gender.Male, stroke, course);
			}
			else
			{
				ISwimmerInfo m = data.getFastest(Gender.Male, stroke, course);
				ISwimmerInfo f = data.getFastest(Gender.Female, stroke, course);

				member = bestSwimmerOfTheTwo(m, f, stroke, course);
			}

			if (member == null)
				return null;

			team[idx] = member;
			data.useSwimmer(member);
			// Swimmers who are neither Male nor Female count against no quota.
			if (member.getGender() == Gender.Male)
				minMales--;
			else if (member.getGender() == Gender.Female)
				minFemales--;
		}

		team = valid(team);
		return team;
	}

	/**
	 * Known-gender slots are filled first, so those genders claim their fastest swimmers before
	 * the open slots draw from whoever is left.
	 */
	private ISwimmerInfo[] createTeamFromGenderPattern(SwimmerData data, IEventInfo event)
	{
		ISwimmerInfo[] team = new ISwimmerInfo[4];

		if (!fillKnownGenderSlots(team, event.getGenderPattern(), data, event.getStroke(), event.getCourse()))
		{
			return null;
		}
		else if (!fillMixedGenderSlots(team, event, data))
		{
			return null;
		}
		else
			return valid(team);
	}

	/**
	 * Fill any slots marked as "could be male or female", inserting the fastest available swimmers.
	 * Once the slots are filled, re-sort the team by the same criteria used at the beginning.
	 * @param team The team to fill; must not be null.
	 * @param event The event being filled into.
	 * @param data Interface to get the fastest swimmers.
	 * @return True if all remaining slots were filled, otherwise false.
	 */
	boolean fillMixedGenderSlots(ISwimmerInfo[] team, IEventInfo event,  SwimmerData data)
	{
		boolean filled = false;
		Gender[] genderPattern = event.getGenderPattern();
		Stroke stroke = event.getStroke();
		Course course = event.getCourse();

		// Fill any required slots for genders which have minimums first.
		if (!topOffQuotas(team, event, data, stroke, course))
			return filled;   // could not fill all required male/female slots

		// Fill any remaining mixed-gender slots with the fastest swimmers available.
		if (!fillRemainingMixedSlotsWithFastestPerson(team, data, genderPattern, stroke, course))
			return filled;   // a slot was not marked Mixed or no swimmer was available

		// Re-sorting puts the fastest swimmers first while keeping each one in a slot that allows
		// their gender.
		sortTeam(team, event);
		filled = true;
		return filled;
	}

	/**
	 * Sort a team by best time, while respecting the gender pattern of the relay.
	 * While this method will look to only put people of the correct genders in the right slots,
	 * the team is left unsorted if no ordering matches the pattern.
	 */
	private void sortTeam(ISwimmerInfo[] team, IEventInfo event)
	{
		Gender[] pattern = event.getGenderPattern();
		// This plain time sort gives the fastest-to-slowest candidate order that addMembersToTeam
		// requires.
		Arrays.sort(team, new StrokeComparator(event.getStroke(), event.getCourse()));

		LinkedList<ISwimmerInfo> swimmers = new LinkedList<ISwimmerInfo>();
		LinkedList<Gender> acceptableGenders = new LinkedList<Gender>();
		for (int idx = 0; idx < team.length; idx++)
		{
			swimmers.add(team[idx]);
			if (pattern != null && pattern.length > idx)
			{
				acceptableGenders.add(pattern[idx]);
			}
			else
			{
				// No pattern for this slot, so any gender is acceptable.
				acceptableGenders.add(Gender.Mixed);
			}
		}
		List<ISwimmerInfo> result = new LinkedList<ISwimmerInfo>();
		List<ISwimmerInfo> sortedTeam = addMembersToTeam(result, swimmers, acceptableGenders);
		if (sortedTeam != null)
		{
			int size = sortedTeam.size();
			for (int i = 0; i < size; i++)
			{
				team[i] = sortedTeam.get(i);
			}
		}
		else
		{
			log.severe("Final gender-pattern sort failed! Output team will be unsorted.");
		}
	}

	/**
	 * Try to add sorted swimmers to a team, starting from this point.
	 * This function is recursive: each call adds a single swimmer to the next slot and
	 * lets its sub-call fill the remaining slots with the other remaining swimmers.
	 * @param teamSoFar The swimmers already in the team; other swimmers will be added here.
	 * @param sortedRemainingSwimmers A list of candidate swimmers which must be ordered fastest to slowest.
	 * @param slotGenders A list of 4 length, of the gender allowed in each slot.
	 * @return the completed team, or null if a sorted team could not be formed.
	 */
	private List<ISwimmerInfo> addMembersToTeam(List<ISwimmerInfo> teamSoFar, List<ISwimmerInfo> sortedRemainingSwimmers, List<Gender> slotGenders)
	{
		List<ISwimmerInfo> result;

		int slotToFill = teamSoFar.size();
		for (int offset = 0; offset < (4 - slotToFill); offset++)
		{
			Gender gender = slotGenders.get(slotToFill);
			ISwimmerInfo nextSwimmer = nextAcceptableSwimmer(sortedRemainingSwimmers, gender, offset);
			if (nextSwimmer == null)
				return null;

			result = new LinkedList<ISwimmerInfo>(teamSoFar);
			result.add(nextSwimmer);

			List<ISwimmerInfo> newRemaining = new LinkedList<ISwimmerInfo>(sortedRemainingSwimmers);
			newRemaining.remove(nextSwimmer);

			// Returns as soon as no candidates remain, which assumes the team has exactly 4
			// members to place.
			if (newRemaining.isEmpty())
				return result;
			else
			{
				// Try to add each remaining member and recurse.
				List<ISwimmerInfo> completed = addMembersToTeam(result, newRemaining, slotGenders);
				if (completed != null)
				{
					// Successfully added the swimmer and the rest filled in below it?
					//   Then we have a solution.
					return completed;
				}
			}
		}
		return null;
	}

	/**
	 * Find the next necessary swimmer corresponding to the gender desired.
	 * @param swimmers
	 * @param nextGender The particular gender requested, or MIXED if any gender is acceptable.
	 * @param offset	 Number of matching swimmers to skip.
	 * @return The swimmer to use from this point, or null if no swimmer can be found.
	 */
	private ISwimmerInfo nextAcceptableSwimmer(List<ISwimmerInfo> swimmers, Gender nextGender, int offset)
	{
		Iterator<ISwimmerInfo> iterator = swimmers.iterator();
		ISwimmerInfo info;
		while (iterator.hasNext())
		{
			info = iterator.next();
			if (nextGender == Gender.Mixed || info.getGender() == nextGender)
			{
				// Skip the first 'offset' matches.
				if (offset <= 0)
				{
					return info;
				}
				offset--;
			}
		}
		return null;
	}

	/**
	 * Expects topOffQuotas to have filled every slot that has a fixed gender. An empty slot not
	 * marked Mixed is treated as an error, and the method returns false.
	 */
	boolean fillRemainingMixedSlotsWithFastestPerson(ISwimmerInfo[] team,
			SwimmerData data,
			Gender[] genderPattern,
			Stroke stroke,
			Course course)
	{
		boolean filled = false;
		for (int idx = 0; idx < 4; idx++)
		{
			Gender gender = genderPattern[idx];
			if (team[idx] == null && gender != Gender.Mixed)
			{
				log.severe("ASSERTION FAILED ON RELAY TEAM Gen. When filling mixed gender slots, the slot was not marked MIXED."); //$NON-NLS-1$
				return filled;
			}

			if (team[idx] == null)
			{
				// Take the fastest remaining swimmer of either gender;
				// if no swimmers of one gender remain, use whichever is available.
				ISwimmerInfo m = data.getFastest(Gender.Male, stroke, course);
				ISwimmerInfo f = data.getFastest(Gender.Female, stroke, course);
				ISwimmerInfo member = bestSwimmerOfTheTwo(m, f, stroke, course);

				if (member == null)
					return filled;   // not enough members could be found in the event

				team[idx] = member;
				data.useSwimmer(member);
			}
		}

		filled = true;
		return filled;
	}

	/**
	 * Take required quotas of males and females, fast swimmers first.
	 * @param team the team to fill
	 * @param event the event being filled
	 * @param data the time source
	 * @param stroke the stroke being filled
	 * @param course the course being filled
	 * @return true if we were able to fill all the necessary slots, otherwise false.
	 */
	boolean topOffQuotas(ISwimmerInfo[] team, IEventInfo event,
																	SwimmerData data, Stroke stroke, Course course)
	{
		// Minimums are reduced by the swimmers already placed. Any swimmer who is not Male is
		// counted as female here.
		Gender[] pattern = event.getGenderPattern();

		int minMales = event.getMaleCount();
		int minFemales = event.getFemaleCount();
		// Count swimmers already placed in the team against the quotas
		for (ISwimmerInfo s : team)
		{
			if (s != null)
			{
				if (s.getGender() == Gender.Male)
					minMales--;
				else
					minFemales--;
			}
		}
		for (int idx = 0; idx < 4; idx++)
		{
			if (minMales <= 0 && minFemales <= 0)
				return true;			// the quotas are met

			// Find out if the current slot could be filled by a male member, by default
			//   we take TRUE for convenience
			boolean isMaleCompatibleSlot = true;
			if (pattern != null)
			{
				// the slot is marked either Male or Mixed
				isMaleCompatibleSlot = pattern[idx] == Gender.Male || pattern[idx] == Gender.Mixed;
			}
			boolean isFemaleCompatibleSlot = true;
			if (pattern != null)
			{
				// the slot is marked either Female or Mixed
				isFemaleCompatibleSlot = pattern[idx] == Gender.Female || pattern[idx] == Gender.Mixed;
			}

			if (team[idx] == null)
			{
				// If no swimmer of the required gender remains, the quota cannot be filled.
				if (minMales > 0 && isMaleCompatibleSlot)
				{
					ISwimmerInfo m = data.getFastest(Gender.Male, stroke, course);
					if (m == null)
						return false;
					else
					{
						minMales--;
						team[idx] = m;
						data.useSwimmer(m);
					}
				}
				else if (minFemales > 0 && isFemaleCompatibleSlot)
				{
					ISwimmerInfo f = data.getFastest(Gender.Female, stroke, course);
					if (f == null)
						return false;
					else
					{
						minFemales--;
						team[idx] = f;
						data.useSwimmer(f);
					}
				}
			}
		}
		return minMales <= 0 && minFemales <= 0;
	}

	private ISwimmerInfo bestSwimmerOfTheTwo(ISwimmerInfo first, ISwimmerInfo second, Stroke stroke, Course course)
	{
		ISwimmerInfo member;
		if (first == null && second == null)
			member = null;
		else if (first == null)
			member = second;
		else if (second == null)
			member = first;
		else if (first.getBestTime(stroke, course) < second.getBestTime(stroke, course))
			member = first;
		else
			member = second;
		return member;
	}

	/**
	 * Fill any slots marked as known genders with the correct data.
	 * @param team The team to fill; must not be null
	 * @param genderPattern The requested pattern to fill from.
	 * @param data Interface to get the fastest swimmers.
	 * @return true if each slot could be filled correctly, false if the swimming data was insufficient.
	 */
	boolean fillKnownGenderSlots(ISwimmerInfo[] team, Gender[] genderPattern, SwimmerData data, Stroke stroke, Course course)
	{
		for (int idx = 0; idx < 4; idx++)
		{
			Gender gender = genderPattern[idx];
			if (gender != Gender.Mixed)
			{
				// Takes the fastest remaining swimmer of the slot's own gender. The pattern must
				// have at least 4 entries.
				team[idx] = data.getFastest(gender, stroke, course);
				if (team[idx] == null)
					return false;
				data.useSwimmer(team[idx]);
			}
		}

		return true;
	}

	private ISwimmerInfo[] findBestMedley(SwimmerData data, IEventInfo event)
	{
		return findBestMedley(true, data, event);
	}

	private ISwimmerInfo[] findBestMedley(boolean enforceQualTime, SwimmerData data, IEventInfo event)
	{
		Gender pattern[] = event.getGenderPattern();
		GenderMinimum genderCounts = new GenderMinimum(event.getMaleCount(), event.getFemaleCount());
		Course course = event.getCourse();

		// Without a pattern, every leg takes the event gender, so a Mixed event gets four Mixed
		// legs.
		pattern = ensureGenderPatternIsFilled(event, pattern);
		findMinimumGenderRequirements(event, pattern, genderCounts);

		Map<Stroke, ISwimmerInfo[]> swimmersForStroke = new HashMap<Stroke, ISwimmerInfo[]>();

		// Gather the fastest swimmers for each leg's stroke, limited by the gender requirements for this relay
		for (int i = 0; i < 4; i++)
		{
			Stroke stroke = Stroke.Medley.strokeForRelayLeg(i, false);
			swimmersForStroke.put(stroke, data.getFastest(stroke, course, genderCounts.minMaleCnt, genderCounts.minFemaleCnt));
		}

		ISwimmerInfo[] bestTeam = new ISwimmerInfo[4];
		ISwimmerInfo[] team = new ISwimmerInfo[4];
		// Searches every mix of candidates, one per leg, and keeps the lowest total time that
		// meets the gender minimums and, if enabled, the qualifying times.
		boolean found = findBestTeam(0, course, swimmersForStroke, team, bestTeam, pattern, genderCounts.minMaleCnt, genderCounts.minFemaleCnt, event.getQualifyTimes(), enforceQualTime);

		if (found)
		{
			for (int idx = 0; idx < bestTeam.length; idx++)
			{
				data.useSwimmer(bestTeam[idx]);
			}
		}
		else
		{
			bestTeam = null;
		}
		return bestTeam;
	}

	/**
	 * Helper class to hold the minimum number of males and females required by a relay.
	 */
	private static class GenderMinimum
	{
		public int minMaleCnt;
		public int minFemaleCnt;

		public GenderMinimum(int minMaleCnt, int minFemaleCnt)
		{
			this.minMaleCnt = minMaleCnt;
			this.minFemaleCnt = minFemaleCnt;
		}
	}

	private void findMinimumGenderRequirements(IEventInfo event, Gender[] pattern, GenderMinimum genderCounts)
	{
		switch (event.getGender())
		{
			case Male :
				genderCounts.minMaleCnt = 4;
				genderCounts.minFemaleCnt = 0;
				break;

			case Female :
				genderCounts.minMaleCnt = 0;
				genderCounts.minFemaleCnt = 4;
				break;

			case Mixed :
			{
				// Count the fixed genders in the pattern and raise the minimums to at least those counts.
				int male = 0;
				int female = 0;
				for (int idx = 0; idx < 4; idx++)
				{
					switch (pattern[idx])
					{
						case Male :
							male++;
							break;

						case Female :
							female++;
							break;

						default :
							break;
					}
				}

				// -1 stands for no stated minimum. Either way, the minimum is raised to at least
				// the number of fixed slots of that gender in the pattern.
				if (genderCounts.minMaleCnt == -1 || genderCounts.minMaleCnt < male)
					genderCounts.minMaleCnt = male;
				if (genderCounts.minFemaleCnt == -1 || genderCounts.minFemaleCnt < female)
					genderCounts.minFemaleCnt = female;
				break;
			}

			default :
				break;
		}
	}

	private Gender[] ensureGenderPatternIsFilled(IEventInfo event, Gender[] pattern)
	{
		if (pattern == null)
		{
			pattern = new Gender[4];
			for (int idx = 0; idx < 4; idx++)
			{
				pattern[idx] = event.getGender();
			}
		}
		return pattern;
	}



	private boolean findBestTeam(int leg, Course course, Map<Stroke, ISwimmerInfo[]>swimmersForStroke,
		ISwimmerInfo[] team, ISwimmerInfo[] bestTeam, Gender[] pattern, int minMales, int minFemales, int[] qual, boolean qualTimeOn)
	{
		boolean result = false;

		Stroke stroke = Stroke.Medley.strokeForRelayLeg(leg, false);
		ISwimmerInfo[] swimmers = swimmersForStroke.get(stroke);
		// A swimmer may appear in the candidate lists of several strokes, so identity is checked
		// against earlier legs to keep one swimmer on one leg.
		for (int i = 0; i < swimmers.length; i++)
		{
			// Clear this leg before trying the next candidate
			team[leg] = null;
			ISwimmerInfo swimmer = swimmers[i];

			// The swimmer must match the gender pattern for this leg unless it is mixed
			if ((pattern[leg] == Gender.Mixed || (pattern[leg] == swimmer.getGender())))
			{
				team[leg] = swimmer;
				// A swimmer may only swim one leg
				for (int tm = 0; tm < leg; tm++)
				{
					if (team[tm] == swimmer)
					{
						team[leg] = null;
						break;
					}
				}
				if (team[leg] != null)
				{
					if (leg < 3)
					{
						// call again, then test the next swimmer
						boolean found = findBestTeam(leg + 1, course, swimmersForStroke, team, bestTeam, pattern, minMales, minFemales, qual, qualTimeOn);
						result |= found;
					}
					else if (leg == 3)
					{
						// Count the genders on the completed team
						int males = 0;
						int females = 0;
						for (int x = 0; x < 4; x++)
						{
							if (team[x].getGender() == Gender.Male)
							{
								males++;
							}
							else if (team[x].getGender() == Gender.Female)
							{
								females++;
							}
						}
						if (males < minMales || females < minFemales)
						{
							// Not every required gender minimum is filled -- that's not acceptable
							team[leg] = null;
							continue;
						}
						else
						{
							if (qualTimeOn)
							{
								// teamQualifies picks each leg's stroke only when given Medley,
								// so Medley is passed here to time every leg in its own stroke.
								if (!teamQualifies(qual, course, Stroke.Medley, team))
								{
									team[leg] = null;
									continue;
								}
							}

							result = true;

							// Keep this team if it is the first one found or faster than the best so far
							if (bestTeam[0] == null)
							{
								System.arraycopy(team, 0, bestTeam, 0, 4);
								if (log.isLoggable(Level.FINEST))
								{
									int newbt = 0;
									for (int x = 0; x < 4; x++)
									{
										newbt += team[x].getBestTime(Stroke.Medley.strokeForRelayLeg(x, false), course);
									}
									log.log(Level.FINEST, "First Team Found: " + (newbt));
								}
							}
							else
							{
								int oldbt = 0;
								int newbt = 0;
								for (int x = 0; x < 4; x++)
								{
									oldbt += bestTeam[x].getBestTime(Stroke.Medley.strokeForRelayLeg(x, false), course);
									newbt += team[x].getBestTime(Stroke.Medley.strokeForRelayLeg(x, false), course);
								}
								// A team replaces the best so far only when strictly faster; on a
								// tie, the one found first is kept.
								if (newbt < oldbt)
								{
									System.arraycopy(team, 0, bestTeam, 0, 4);

									log.finest("Better Team Found: " + (newbt));
								}
								else
								{
									log.finest("Skipping Team: " + (newbt));
								}
							}
							if (log.isLoggable(Level.FINEST))
							{
								for (int x = 0; x < 4; x++)
								{
									log.log(Level.FINEST, "   [" + x + "] bt=" + team[x].getBestTime(Stroke.Medley.strokeForRelayLeg(x, false), course) +
										", g=" + team[x].getGender() +
										", Stroke=" + Stroke.Medley.strokeForRelayLeg(x, false) +
										", Course=" + course +
										", Swimmer=" + team[x].toString());
								}
							}
						}
					}
				}
			}
		}
		// at the end of the loop
		team[leg] = null;
		return result;
	}

	/**
	 * Ensure a team's summed best time lies within the qualification times.
	 * @param qual The qualification times set for this relay.  Must be length 2,
	 *             where the first elem is the min and the second elem is the max;
	 *             a max of 0 means no upper limit.
	 * @param course
	 * @param stroke
	 * @param team
	 * @return true if the team falls inside the qualification times designated, otherwise false.
	 */
	private boolean teamQualifies(int[] qual, Course course, Stroke stroke, ISwimmerInfo[] team)
	{
		boolean qualifies = true;
		int bt = 0;
		for (int x = 0; x < 4; x++)
		{
			Stroke myStroke = stroke;
			if (stroke == Stroke.Medley)
			{
				myStroke = Stroke.Medley.strokeForRelayLeg(x, false);
			}
			// Sums the four members' best times for the given stroke, or for each leg's own stroke
			// in a medley, then checks the total against qual[0] and qual[1], both ends included.
			bt+= team[x].getBestTime(myStroke, course);
		}
		int min = qual[0];
		int max = qual[1];

		// A max of 0 means the team has no upper limit.
		if (max == 0)
		{
			max = Integer.MAX_VALUE;
		}

		if (!(bt <= max && bt >= min))
		{
			qualifies = false;
		}
		return qualifies;
	}

	private class SwimmerData
	{
		private Map<Gender, Map<Stroke, List<ISwimmerInfo>>> swimmers = new HashMap<Gender, Map<Stroke, List<ISwimmerInfo>>>();
		private Set<ISwimmerInfo> all;

		public SwimmerData(Set<ISwimmerInfo> s)
		{
			all = new HashSet<ISwimmerInfo>(s);
			swimmers.put(Gender.Mixed, new HashMap<Stroke, List<ISwimmerInfo>>());
			swimmers.put(Gender.Male, new HashMap<Stroke, List<ISwimmerInfo>>());
			swimmers.put(Gender.Female, new HashMap<Stroke, List<ISwimmerInfo>>());
		}

		/**
		 * Lists are built lazily, one stroke at a time; a missing list triggers one rebuild for
		 * that stroke, from the swimmers not yet used.
		 */
		private List<ISwimmerInfo> getList(Gender gender, Stroke stroke, Course course)
		{
			List<ISwimmerInfo> list = swimmers.get(gender).get(stroke);
			if (list == null)
			{
				updateSwimmerList(stroke, course);
				list = getList(gender, stroke, course);
				if (list == null)
					return new ArrayList<ISwimmerInfo>();
			}
			return list;
		}

		private void updateSwimmerList(Stroke stroke, Course course)
		{
			// Only swimmers still in the pool are copied, so a list built late already excludes
			// everyone used earlier.
			List<ISwimmerInfo> swimmerList = new ArrayList<ISwimmerInfo>(all);
			swimmerList = removeBadTimes(swimmerList, stroke, course);

			StrokeComparator comparator = new StrokeComparator(stroke, course);
			Collections.sort(swimmerList, comparator);

			// we assume that this list is in order by speed (fastest first)
			swimmerList = removeBadTimes(swimmerList, stroke, course);
			// The Mixed entry holds every timed swimmer of both genders; the Male and Female
			// entries are filtered copies in the same order.
			swimmers.get(Gender.Mixed).put(stroke, swimmerList);
			swimmers.get(Gender.Male).put(stroke, filterSwimmers(Gender.Male, swimmerList));
			swimmers.get(Gender.Female).put(stroke, filterSwimmers(Gender.Female, swimmerList));
		}

		private List<ISwimmerInfo> removeBadTimes(List<ISwimmerInfo> swimmerList, Stroke stroke, Course course)
		{
			List<ISwimmerInfo> good = new ArrayList<ISwimmerInfo>();
			for (ISwimmerInfo si : swimmerList)
			{
				if (si.getBestTime(stroke, course) > 0)
				{
					good.add(si);
				}
			}
			return good;
		}

		public int swimmerCount()
		{
			return all.size();
		}

		public void useSwimmer(ISwimmerInfo info)
		{
			all.remove(info);
			for (Gender g : Gender.values())
			{
				for (Stroke s : Stroke.values())
				{
					List<ISwimmerInfo> list = swimmers.get(g).get(s);
					if (list != null)
						list.remove(info);
				}
			}
		}

		public ISwimmerInfo getFastest(Gender gender, Stroke stroke, Course course)
		{
			ISwimmerInfo fastest = null;
			List<ISwimmerInfo> list = getList(gender, stroke, course);
			if (list.size() > 0)
				fastest = list.get(0);
			return fastest;
		}

		/**
		 * Return the set of swimmers by fastest first, constrained by number of genders requested
		 * by a relay.  See {@link GenderMinimum}.
		 * @param maleCnt Minimum number of males; at most 4 minus this many females are returned
		 * @param femaleCnt Minimum number of females; at most 4 minus this many males are returned
		 */
		public ISwimmerInfo[] getFastest(Stroke stroke, Course course, int maleCnt, int femaleCnt)
		{
			ArrayList<ISwimmerInfo> fastest = new ArrayList<ISwimmerInfo>(8);
			List<ISwimmerInfo> mlist = getList(Gender.Male, stroke, course);
			List<ISwimmerInfo> flist = getList(Gender.Female, stroke, course);

			// truncate the swimmer cnts based on those desired
			int mcnt, fcnt;
			mcnt = Math.min(4-femaleCnt, mlist.size());
			fcnt = Math.min(4-maleCnt, flist.size());
			mlist = mlist.subList(0, mcnt);
			flist = flist.subList(0, fcnt);

			fastest.addAll(mlist);
			fastest.addAll(flist);

			ISwimmerInfo[] result = fastest.toArray(new ISwimmerInfo[fastest.size()]);
			// The two gender lists are sorted separately, so the merged array must be sorted again
			// to put the fastest first across both genders.
			Arrays.sort(result, new StrokeComparator(stroke, course));

			return result;
		}

		private List<ISwimmerInfo> filterSwimmers(Gender gender, List<ISwimmerInfo> swimmers)
		{
			List<ISwimmerInfo> result = new ArrayList<ISwimmerInfo>();
			for (ISwimmerInfo swimmer : swimmers)
				if (swimmer.getGender() == gender)
					result.add(swimmer);
			return result;
		}
	}

	private class StrokeComparator implements Comparator<ISwimmerInfo>
	{
		private Stroke stroke;
		private Course course;

		public StrokeComparator(Stroke st, Course c)
		{
			stroke = st;
			course = c;
		}

		@Override
		public int compare(ISwimmerInfo s0, ISwimmerInfo s1)
		{
			// Swimmers with a time of 0 are ordered after every timed swimmer, and two untimed
			// swimmers compare equal.
			int result = 0;
			if (s1.getBestTime(stroke, course) == 0)
			{
				if (s0.getBestTime(stroke, course) != 0)
					result = -1;
				else
					result = 0;
			}
			else if (s0.getBestTime(stroke, course) == 0)
				result = 1;
			else if (s0.getBestTime(stroke, course) < s1.getBestTime(stroke, course))
				result = -1;
			else if (s0.getBestTime(stroke, course) > s1.getBestTime(stroke, course))
				result = 1;
			return result;
		}
	}
}
