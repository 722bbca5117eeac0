package javax.microedition.location;

/**
 * Stand-in for the phone's location API (JSR-179): the stand-in's one receiver gives speed and
 * course wherever its fixes file has them, so the criteria choose nothing.
 */
public class Criteria {

    public void setSpeedAndCourseRequired(boolean speedAndCourseRequired) {
    }

}
