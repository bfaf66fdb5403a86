/*
 * Feeds each model parser a small hand-written answer in the portal's JSON formats. Each test
 * checks which entries survive a bad or missing field, which fields become null, zero or false,
 * and how ids and keys are read. Samples are written with single quotes and turned into JSON by
 * json(). The one-entry maps from map() serve both as lookup tables passed to the parsers and as
 * expected values, since HashMap equality compares entries.
 */
package at.dratatia.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.dratatia.android.model.parser.CinemaParser;
import at.dratatia.android.model.parser.ErrorParser;
import at.dratatia.android.model.parser.EventParser;
import at.dratatia.android.model.parser.MetaParser;
import at.dratatia.android.model.parser.MovieParser;
import at.dratatia.android.model.parser.ProgramParser;
import at.dratatia.android.model.parser.ReservationParser;
import at.dratatia.android.model.parser.SafeModeParser;
import at.dratatia.android.model.parser.ServiceLoginParser;
import at.dratatia.android.model.parser.StatusParser;
import at.dratatia.android.model.parser.TicketParser;
import at.dratatia.android.model.parser.UserParser;
import at.dratatia.android.model.parser.WatchlistParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The parsers on small answers in the portal's formats, each with one bad or missing field.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /** JSON written with ' for " to keep the samples short. */
    private static String json(String s) {
        // Turns every single quote into a double quote, so a sample cannot hold an apostrophe
        // inside its text.
        return s.replace('\'', '"');
    }

    private static <K, V> HashMap<K, V> map(K key, V value) {
        HashMap<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void movieParserDropsOnlyTheBadMovieAndCopiesTheMovieIntoItsTrailers() {
        // The two maps are the genre names and the country FSK labels by id. Movie 'two' has a
        // non-numeric id and is dropped, yet C after it is kept. A's state FSK without fskId is
        // skipped, its empty picture becomes null, and its trailer takes title, id, genre and
        // start date from the movie. C's genre 9 is not in the table, so only the id is kept.
        HashMap<Long, Movie> movies = new MovieParser(map(3L, "Drama"), map(2L, "6")).parseJSON(json("{'movieList':["
                + "{'mainId':1,'title':'A','startDate':1000,'mainGenre':3,'countryFsk':2,'bigLandscapePicture':'',"
                + "'stateFsks':[{'stateId':'1','fskId':2},{'stateId':'2'}],'trailerList':[{'uploadDate':2000}]},"
                + "{'mainId':'two','title':'B'},"
                + "{'mainId':3,'title':'C','mainGenre':9}]}"));

        assertEquals(new HashSet<>(Arrays.asList(1L, 3L)), movies.keySet());
        Movie a = movies.get(1L);
        assertEquals("Drama", a.getMainGenre());
        assertEquals("6", a.getCountryFSK());
        assertEquals(map("1", 2L), a.getStateFsks());
        assertNull(a.getImageLandscapeBig());
        Trailer trailer = a.getTrailers().get(0);
        assertEquals("A", trailer.getName());
        assertEquals(1L, trailer.getMovieId());
        assertEquals(3L, trailer.getMainGenreId());
        assertEquals(1000L, trailer.getStartDate().getTimeInMillis());
        assertEquals(2000L, trailer.getUploadDate().getTimeInMillis());
        Movie c = movies.get(3L);
        assertEquals(9L, c.getMainGenreId());
        assertNull(c.getMainGenre());
        assertNull(c.getStartDate());
        assertTrue(c.getTrailers().isEmpty());
    }

    @Test
    public void cinemaParserKeepsTheCentersBeforeABadOneAndReadsTextNumbers() {
        // The test expects parsing to stop at the first bad center: neither 103, whose latitude
        // 'north' is no number, nor 104 after it is kept. Numbers and booleans given as text, such
        // as '42.5' and 'true', are read. A missing flag gives false and a missing state id gives
        // null.
        HashMap<Long, Cinema> cinemas = new CinemaParser().parseJSON(json("{'centerList':["
                + "{'centerId':101,'name':'City','stateId':'1','latitude':'42.5','isVista':'true'},"
                + "{'centerId':102,'name':'Mall'},"
                + "{'centerId':103,'latitude':'north'},{'centerId':104}]}"));

        assertEquals(new HashSet<>(Arrays.asList(101L, 102L)), cinemas.keySet());
        assertEquals(42.5, cinemas.get(101L).getLatitude(), 0);
        assertTrue(cinemas.get(101L).isVista());
        assertEquals("1", cinemas.get(101L).getStateId());
        assertFalse(cinemas.get(102L).isVista());
        assertNull(cinemas.get(102L).getStateId());
    }

    @Test
    public void eventParserLinksKnownCentersAndProgramsByProgramAndCenter() {
        Cinema city = new Cinema();
        Cinema mall = new Cinema();
        HashMap<Long, Cinema> cinemas = map(101L, city);
        cinemas.put(102L, mall);
        Program program = new Program();
        // Programs are looked up by DataStore.getProgramKey(program id, center id); the program
        // parser test shows that key in the form "5/101".
        HashMap<String, Program> programs = map(DataStore.getProgramKey(5, 101), program);

        // Event 1 links City and Mall but not the unknown center 999, whose center info is still
        // kept as the second of three. Its entry for 102 finds no program, because only the key
        // for program 5 at 101 exists, and its empty aboIds gives null. Event 2's abo ids are
        // keyed by center id as a number. Events 3 (a center without prgId) and 4 (no centers) are
        // not in the result.
        HashMap<Long, Event> events = new EventParser(cinemas, programs).parseJSON(json("{'eventList':["
                + "{'eventId':1,'isAbo':false,'aboIds':{},'centers':[{'centerId':101,'prgId':5,'mainId':7,'date':1000},"
                + "{'centerId':999,'prgId':6,'mainId':7},{'centerId':102,'prgId':5,'mainId':7}]},"
                + "{'eventId':2,'isAbo':true,'aboIds':{'102':['A','B']},'centers':[{'centerId':102,'prgId':0,'mainId':0}]},"
                + "{'eventId':3,'centers':[{'centerId':101,'mainId':7}]},{'eventId':4}]}"));

        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), events.keySet());
        Event one = events.get(1L);
        assertEquals(new HashSet<>(Arrays.asList(city, mall)), one.getCinemas());
        assertEquals(Collections.singleton(program), one.getPrograms());
        assertEquals(3, one.getCenterInfos().size());
        assertEquals(999L, one.getCenterInfos().get(1).getCenterId());
        assertNull(one.getAboIds());
        Event two = events.get(2L);
        assertTrue(two.isAbo());
        assertEquals(map(102L, Arrays.asList("A", "B")), two.getAboIds());
        assertEquals(Collections.singleton(mall), two.getCinemas());
    }

    @Test
    public void ticketsAndReservationsCarryTheCallersCinemaAndSkipOnlyABadReduction() {
        // One booking list serves both parsers: "ID" becomes the id field name. The X ids become
        // the text ids T1 to T4 for tickets and the numbers 901 to 904 for reservations. The
        // cinema id comes from the second argument, not from the JSON. The Child reduction has no
        // price and is the only part of the first booking dropped. X3, with seat count 'two', and
        // the bare X4 leave no entry.
        String bookings = "[{'ID':X1,'prgId':5,'seatCount':2,'reductions':[{'reductionName':'Adult','price':'6.50'},{'reductionName':'Child'}]},"
                + "{'ID':X2,'movieName':'B'},{'ID':X3,'seatCount':'two'},{'ID':X4}]";
        HashMap<String, Ticket> tickets = new TicketParser().parseJSON(
                json("{'tickets':" + bookings.replace("ID", "onlineTicketId").replaceAll("X(\\d)", "'T$1'") + "}"), 101);
        HashMap<Long, Reservation> reservations = new ReservationParser().parseJSON(
                json("{'reservations':" + bookings.replace("ID", "reservationId").replace("X", "90") + "}"), 102);

        assertEquals(new HashSet<>(Arrays.asList("T1", "T2")), tickets.keySet());
        Ticket ticket = tickets.get("T1");
        assertEquals(101L, ticket.getCinemaId());
        assertEquals(5L, ticket.getProgramId());
        assertEquals(1, ticket.getReductions().size());
        assertEquals("Adult", ticket.getReductions().get(0).getName());
        assertEquals("6.50", ticket.getReductions().get(0).getPrice());
        assertEquals("B", tickets.get("T2").getMovieName());

        assertEquals(new HashSet<>(Arrays.asList(901L, 902L)), reservations.keySet());
        Reservation reservation = reservations.get(901L);
        assertEquals(102L, reservation.getCinemaId());
        assertEquals(1, reservation.getReductions().size());
        assertEquals("6.50", reservation.getReductions().get(0).getPrice());
    }

    @Test
    public void programParserJoinsDateKeyAndTimeAndKeysByProgramAndCenter() {
        HashMap<Long, String> technologies = map(2L, "3D");
        // Answers nest center, then movie, then a date key with a trailing space, then the
        // showings. The "prgId/centerId" key keeps program 5 at 101 apart from program 5 at 102.
        // The date key plus the time gives the local date and time; GregorianCalendar months count
        // from 0, so 10 is November. Technology 9 is not in the table, so its name is null while
        // the id stays, and the text 'null' as version type gives null.
        HashMap<String, Program> programs = new ProgramParser(technologies).parseJSON(json("{"
                + "'101':{'7':{'2020-11-24 ':[{'prgId':5,'time':'17:30','technologyId':2,'originalVersionType':'OV'},"
                + "{'prgId':6,'time':'21:00','technologyId':9,'originalVersionType':'null','dBox':true}]}},"
                + "'102':{'8':{'2020-11-25 ':[{'prgId':5,'time':'11:00','technologyId':2}]}}}"));

        assertEquals(new HashSet<>(Arrays.asList("5/101", "6/101", "5/102")), programs.keySet());
        Program first = programs.get("5/101");
        assertEquals(101L, first.getCenterId());
        assertEquals(7L, first.getMainId());
        assertEquals(new GregorianCalendar(2020, 10, 24, 17, 30).getTime(), first.getDateTime().getTime());
        assertEquals("3D", first.getTechnology());
        assertEquals("OV", first.getOriginalVersionType());
        Program second = programs.get("6/101");
        assertEquals(9L, second.getTechnologyId());
        assertNull(second.getTechnology());
        assertNull(second.getOriginalVersionType());
        assertTrue(second.isdBox());
        Program other = programs.get("5/102");
        assertEquals(8L, other.getMainId());
        assertEquals(new GregorianCalendar(2020, 10, 25, 11, 0).getTime(), other.getDateTime().getTime());
    }

    @Test
    public void metaParserKeepsStateIdsAsTextAndStopsAtAGenreWithoutName() {
        // Genre 2 has no name, so reading stops there and Drama after it is lost. State ids stay
        // text ("1"), and the missing FSK list gives an empty map.
        String meta = json("{'genres':[{'id':1,'name':'Action'},{'id':2},{'id':3,'name':'Drama'}],"
                + "'technologies':[{'id':13,'name':'D-BOX'}],'states':[{'id':1,'name':'Central'}]}");
        MetaParser parser = new MetaParser();

        assertEquals(map(1L, "Action"), parser.parseGenresJSON(meta));
        assertEquals(map(13L, "D-BOX"), parser.parseTechnologiesJSON(meta));
        assertEquals(map("1", "Central"), parser.parseStatesJSON(meta));
        assertTrue(parser.parseFskJSON(meta).isEmpty());
    }

    @Test
    public void statusParserReadsTheProgramIdAfterTheCenterPrefix() {
        StatusParser parser = new StatusParser();
        // Keys are read after the center prefix ("101_5001" gives 5001) and taken whole when there
        // is no prefix. An empty prgStatus gives null, while an answer without prgStatus gives a
        // status with an empty map.
        Map<Long, String> status = parser.parseJSON(101, json("{'prgStatus':{'101_5001':'green','5002':'red'}}")).getStatus();

        assertEquals(2, status.size());
        assertEquals("green", status.get(5001L));
        assertEquals("red", status.get(5002L));
        assertNull(parser.parseJSON(101, json("{'prgStatus':{}}")));
        assertTrue(parser.parseJSON(101, "{}").getStatus().isEmpty());
    }

    @Test
    public void userParserKeepsTheUserWhenHerCentersAreBadAndRefusesAFailedAnswer() {
        UserParser parser = new UserParser();
        // Only an explicit success false refuses the user; the second answer has no success field
        // and is still read. A center id that is no number keeps the user and leaves center id 0.
        // The text 'null' for a flag reads as false. The first center becomes the center id and
        // all centers become the favourites, in order. Without a userId there is no user, and the
        // backend form needs success true.
        User anna = parser.parseUserJSON(json("{'success':true,'userId':'501','centers':[{'centerId':101},{'centerId':103}],"
                + "'aboMail':true,'reminderServiceSms':'null'}"));
        User marko = parser.parseUserJSON(json("{'userId':'502','centers':[{'centerId':'x'}],'firstname':'Marko'}"));

        assertEquals("501", anna.getUserId());
        assertEquals(101L, anna.getCenterId());
        assertEquals(Arrays.asList(101L, 103L), anna.getFavoriteCinemas());
        assertTrue(anna.isAboMail());
        assertFalse(anna.isReminderSms());
        assertEquals("Marko", marko.getFirstname());
        assertEquals(0L, marko.getCenterId());
        assertNull(parser.parseUserJSON(json("{'success':false,'userId':'501'}")));
        assertNull(parser.parseUserJSON(json("{'success':true}")));
        assertEquals("501", parser.parseBackendUserJSON(json("{'success':true,'user':{'userId':'501'}}")).getUserId());
        assertNull(parser.parseBackendUserJSON(json("{'user':{'userId':'501'}}")));
    }

    @Test
    public void aFailedServiceAnswerGivesNoSessionButItsError() {
        ServiceLoginParser login = new ServiceLoginParser();

        // The 'SID=' prefix is taken off when present, and a missing success field still counts as
        // success. ErrorParser gives the message only when success is explicitly false.
        assertEquals("abc", login.parseServiceLogin(json("{'success':true,'SID':'SID=abc'}")));
        assertEquals("abc", login.parseServiceLogin(json("{'SID':'abc'}")));
        assertNull(login.parseServiceLogin(json("{'success':false,'SID':'SID=abc','error':'Unknown service user.'}")));
        assertEquals("Unknown service user.", ErrorParser.parseErrorJSON(json("{'success':false,'error':'Unknown service user.'}")));
        assertNull(ErrorParser.parseErrorJSON(json("{'success':true,'error':'x'}")));
        assertNull(ErrorParser.parseErrorJSON(json("{'error':'x'}")));
    }

    @Test
    public void safeModeParserTakesUnknownLevelsAsErrorAndOnlyOneAsNoTicketing() {
        // Levels other than the known ones, and a missing safemode, give ERROR; no_ticketing
        // counts only when it is exactly 1.
        assertEquals(SafeMode.LEVEL_2, SafeModeParser.parseSafeModeRequest(json("{'safemode':2,'no_ticketing':0}")));
        assertEquals(SafeMode.ERROR, SafeModeParser.parseSafeModeRequest(json("{'safemode':7}")));
        assertEquals(SafeMode.ERROR, SafeModeParser.parseSafeModeRequest(json("{'no_ticketing':1}")));
        assertTrue(SafeModeParser.parseNoTicketingRequest(json("{'safemode':0,'no_ticketing':1}")));
        assertFalse(SafeModeParser.parseNoTicketingRequest(json("{'no_ticketing':2}")));
        assertFalse(SafeModeParser.parseNoTicketingRequest("{}"));
    }

    @Test
    public void watchlistParserDropsAListWithAnotherUsersEntry() {
        WatchlistParser parser = new WatchlistParser("501");
        String watchlist = json("{'movies':[{'userId':'501','mainId':1001},{'mainId':1002}],"
                + "'events':[{'userId':'501','eventId':2001},{'userId':'502','eventId':2002}]}");

        // A movie entry without userId passes, but one event entry of user 502 empties the whole
        // event list, not just that entry.
        assertEquals(Arrays.asList(1001L, 1002L), parser.parseMovieIds(watchlist));
        List<Long> events = parser.parseEventIds(watchlist);
        assertTrue(events.isEmpty());
    }
}
