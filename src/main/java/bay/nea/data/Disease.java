/*
 * Models an illness as a type plus its list of levels, and keeps one static map from each type to
 * its levels for lookups. A Level carries a points threshold, texts, ids of barred movements and
 * Periods, each period applying from a given week on. UserLevel copies a level and adds the time
 * it was set, so the current week of the plan can be counted. getLevelByTypePoint reads the static
 * map, so setDiseasesMap must be called before it. Equality and hashing of a Disease use only its
 * type.
 */
package bay.nea.data;

import bay.nea.Logg;
import bay.nea.interfaces.PersistObject;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 *
 * Disease object class
 */
public class Disease extends PersistObject implements Serializable{

    /**
     * File name where the disease list stored
     */
    public static final String FILENAME = "Disease";
    private Type type;
    private List<Level> levelList;

    /**
     * Shared by every Disease; null until setDiseasesMap is called, and getLevelByTypePoint reads
     * it.
     */
    private static Map<Type, List<Level>> diseasesMap = null;

    public static void setDiseasesMap(Map<Type, List<Level>> diseasesMap) {
        Disease.diseasesMap = diseasesMap;
    }

    public static Map<Type, List<Level>> getDiseasesMap() {
        return diseasesMap;
    }

    @Override
    public String getFileName() {
        return FILENAME;
    }

    public Disease(Type type) {
        this.type = type;
    }

    public void setLevelList(List<Level> levelList) {
        this.levelList = levelList;
    }

    public Type getType() {
        return type;
    }

    public List<Level> getLevelList() {
        return levelList;
    }

    /**
     * Check the disease type
     *
     * @param obj other object for comparising
     * @return true, if the other disease has the same type
     */
    @Override
    public boolean equals(Object obj) {
        // Two diseases are equal when their types match, whatever their level lists hold, which
        // keeps equals in line with hashCode below.
        boolean result = false;
        if (obj != null && obj instanceof Disease) {
            if (obj == this) {
                result = true;
            } else {
                Disease other = (Disease) obj;
                result = type == other.type;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    /**
     * Walks the type's levels in list order and keeps the last one whose points are at most the
     * given points and whose level number is not below the current pick; the first list entry is
     * the fallback when none qualifies. With levels 0, 1 and 2 at 0, 10 and 20 points and 15
     * points given, level 0 and then level 1 are picked, and 20 > 15 skips level 2, so level 1 is
     * returned. The type must be a key of the map and its list non-empty.
     */
    public static Level getLevelByTypePoint(Type type, int points) {
        List<Level> levels = diseasesMap.get(type);
        int levelnumber = 0;
        Level fitValue = levels.get(levelnumber);
        for (Level level : levels) {
            if (level.getPoints() <= points && fitValue.getLevel() <= level.getLevel()) {
                levelnumber = level.getLevel();
                fitValue = level;
                Logg.m("Fitlevel selected : "+ level.getLevel() + " " + level.getPoints() + " <= " + points);
            }
            Logg.m("Fitlevel: " + level.getLevel() + " " + level.getPoints() + " <= " + points + " -> " + (level.getPoints() <= points) + " && "+ (fitValue.getLevel() <= level.getLevel()) + " levelnumber:"+levelnumber);
        }
        return fitValue;
    }

    /**
     * Disease levels
     */
    public static class Level implements Serializable, Comparable<Level> {
        int points;
        int level;
        String title;
        String description;
        String recommendation;
        List<Period> periods;
        int [] prohibitedMovementsId;

        /**
         *
         * @param level this level id in this disease
         * @param title The title of this Disease Level
         * @param description the description of this level
         * @param recommendation the recommendation text
         * @param points the activity points which are influence this level
         */
        public Level(int level, String title, String description, String recommendation, int points) {
            this.level = level;
            this.title = title;
            this.description = description;
            this.recommendation = recommendation;
            this.points = points;
        }

        public void setProhibitedMovementsId(int[] prohibitedMovementsId) {
            this.prohibitedMovementsId = prohibitedMovementsId;
        }

        public void setPeriods(List<Period> periods) {
            this.periods = periods;
        }

        public int getPoints() {
            return points;
        }

        public int getLevel() {
            return level;
        }

        public String getDescription() {
            return description;
        }

        public String getRecommendation() {
            return recommendation;
        }

        public String getTitle() {
            return title;
        }

        public int[] getProhibitedMovementsId() {
            return prohibitedMovementsId;
        }

        public List<Period> getPeriods() {
            return periods;
        }

        @Override
        public int compareTo(Level another) {
            // Sorts levels by ascending level number.
            return this.level - another.level;
        }

        /**
         * One stage of a level's plan, in effect from weekFrom on; as a non-static inner class, a
         * Period is created through a Level instance. Periods sort by ascending weekFrom.
         */
        public class Period implements Serializable, Comparable<Period> {
            int duration;
            int repetition;
            int weekFrom;
            int intensity;
            int [] exercises;

            public Period(int duration, int repetition, int intensity, int weekFrom, int[] exercises) {
                this.duration = duration;
                this.repetition = repetition;
                this.intensity = intensity;
                this.weekFrom = weekFrom;
                this.exercises = exercises;
            }

            public int getDuration() {
                return duration;
            }

            public int getRepetition() {
                return repetition;
            }

            public int getIntensity() {
                return intensity;
            }

            public int getWeekFrom() {
                return weekFrom;
            }

            public int[] getExercises() {
                return exercises;
            }

            @Override
            public int compareTo(Period another) {
                return this.weekFrom - another.weekFrom;
            }
        }
    }

    public static class UserLevel extends Level{
        long modifyDate;
        /**
         * One week in seconds, 604800, so modifyDate is counted in seconds.
         */
        final static int WEEKINSECONDS = 7*24*3600;

        /**
         * Copies the level's values; periods and prohibitedMovementsId refer to the same list and
         * array as the given level rather than to copies.
         */
        public UserLevel(Level level, long modifyDate) {
            super(level.level, level.title, level.description, level.recommendation, level.points);
            this.periods = level.periods;
            this.prohibitedMovementsId = level.prohibitedMovementsId;
            this.modifyDate = modifyDate;
        }

        public long getModifyDate() {
            return modifyDate;
        }

        public void setModifyDate(long modifyDate) {
            this.modifyDate = modifyDate;
        }

        /**
         * Get the active week number
         * @return if it is the same week, the week number will be 0
         */
        public int getWeekNumber(){
            // Seconds since the epoch, to match modifyDate. For a modifyDate 10 days ago the
            // difference is 864000 seconds, and 864000 / 604800 gives week 1; anything under 7
            // days gives 0.
            int currentTime = (int) (System.currentTimeMillis()/1000);
            return (int) ((currentTime - modifyDate) / WEEKINSECONDS);
        }
    }

    public enum Type {
        INSOMNIA, DEPRESSION, OSTEOPOROSIS, HYPERTONIA, OBESITAS, WALKING_TEST;

        /**
         * Gives the display name of each type; WALKING_TEST has no case and returns null.
         */
        public String toReadableName() {
            String result = null;
            switch (this) {
                case INSOMNIA:
                    result = "Inszomnia";
                    break;
                case DEPRESSION:
                    result = "Depresszió";
                    break;
                case OSTEOPOROSIS:
                    result = "Csontritkulás";
                    break;
                case HYPERTONIA:
                    result = "Magas vérnyomás";
                    break;
                case OBESITAS:
                    result = "Elhízás";
                    break;
            }
            return result;
        }
    }

}
