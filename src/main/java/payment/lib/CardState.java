/*
 * Lazily turns the packed STATES text into one CardState per "CODE Name" entry, held in a static
 * array that is built once and returned to every caller.
 */
package payment.lib;

/**
 * The card holder's state, for cards billed in the United States.
 */
public class CardState {
    private static final String STATES = "AL Alabama;AK Alaska;AZ Arizona;AR Arkansas;CA California;CO Colorado;CT Connecticut;DE Delaware;DC District of Columbia;FL Florida;GA Georgia;HI Hawaii;ID Idaho;IL Illinois;IN Indiana;IA Iowa;KS Kansas;KY Kentucky;LA Louisiana;ME Maine;MD Maryland;MA Massachusetts;MI Michigan;MN Minnesota;MS Mississippi;MO Missouri;MT Montana;NE Nebraska;NV Nevada;NH New Hampshire;NJ New Jersey;NM New Mexico;NY New York;NC North Carolina;ND North Dakota;OH Ohio;OK Oklahoma;OR Oregon;PA Pennsylvania;RI Rhode Island;SC South Carolina;SD South Dakota;TN Tennessee;TX Texas;UT Utah;VT Vermont;VA Virginia;WA Washington;WV West Virginia;WI Wisconsin;WY Wyoming";
    private static CardState[] all;

    public final String code;
    private final String name;

    private CardState(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Synchronized so that concurrent first calls build the array only once; later calls return
     * that same array, so a caller writing into it changes it for everyone.
     */
    public static synchronized CardState[] getAll() {
        if (all == null) {
            String[] entries = STATES.split(";");
            all = new CardState[entries.length];
            for (int i = 0; i < entries.length; i++) {
                // Each entry is a two-letter code, a space, then the name: "DC District of
                // Columbia" gives code "DC" and name "District of Columbia".
                all[i] = new CardState(entries[i].substring(0, 2), entries[i].substring(3));
            }
        }
        return all;
    }

    public String getName() {
        return name;
    }
}
