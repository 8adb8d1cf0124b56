/*
 * Getters for the app's stored data: the current user, exercise and survey lists, and disease
 * levels grouped by type, with surveys found by type.
 */
package bay.nea.interfaces;

import bay.nea.data.Disease;
import bay.nea.data.Exercise;
import bay.nea.data.Survey;
import bay.nea.data.User;

import java.util.List;
import java.util.Map;

public interface StorageInterface {

    User getCurrentUser();
    List<Exercise> getExerciseList();
    List<Survey> getSurveyList();
    Map<Disease.Type, List<Disease.Level>> getDiseasesMap();
    Survey getSurveyByType(Survey.Type type);
}
