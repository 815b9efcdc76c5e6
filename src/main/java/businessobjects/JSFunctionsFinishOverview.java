/*
 * Builds Layout objects by handing JSON to a script and parsing its reply. Each public method
 * turns its arguments into JSON with Gson and loads and evaluates the script from the given
 * DmsDocument through loadJavaScript. It then binds the script's FinishOverview global to the
 * FinishOverview interface, calls one function and parses a non-empty string reply back into a
 * Layout. Each call creates its own Duktape engine and closes it in finally, so no engine state
 * carries over between calls. A missing document, a script error, an empty reply or a parse error
 * yields null, or zero for getFormtotal; exceptions are printed and reported to NewRelic.
 */
package businessobjects;

import businessobjects.DAS.DASTask;
import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.Task;
import businessobjects.MAS.TaskDetails;
import businessobjects.MDS.Settings.Layout;
import businessobjects.Registration.ArticleRegistration;
import businessobjects.Registration.CommentRegistration;
import businessobjects.Registration.DASStateRegistration;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Registration.MASRegistration;
import businessobjects.Registration.SolutionRegistration;
import businessobjects.Registration.StateRegistration;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.NewRelic;
import com.squareup.duktape.Duktape;

import java.math.BigDecimal;
import java.util.List;

public class JSFunctionsFinishOverview extends JSFunctions{

    /**
     * Java view of the script's FinishOverview object. Each method call runs the script function
     * with the same name, passing strings and getting back a JSON string, or a number for
     * getFormTotal. Renaming a method here breaks its link to the script.
     */
    private interface FinishOverview {
        String getTask(String taskDetails, String templateId, String person, String config);
        String getDescription(String taskDetails);
        double getFormTotal(String form, String registration);
        String getFormAnswers(String form, String registrationForm);
        String getHours(String registration);
        String getMaterials(String registration);
        String getSolutions(String registration);
        String getComments(String registration);
        String getInstallations(String taskDetails);
        String getInvoice(String taskDetails);
        String getAddress(String taskDetails);
        String  getStatus(String taskDetails, String statusCode);
    }
    
    /**
     * Looks up the global named FinishOverview. If the script did not define a usable object, the
     * call throws, and each caller catches that.
     */
    private FinishOverview init(Duktape duktape) {
        return duktape.get("FinishOverview", FinishOverview.class);
    }

    /**
     * Shared by both public getTask overloads. It returns null when no engine was created, when
     * the script returns an empty string, or when any step throws. A null reply also gives null,
     * because content.isEmpty() then throws and the exception is caught.
     */
    private Layout getTask(String taskDetails, String templateId, String person, String config, DmsDocument document) {
        final Gson gson = Utils.getGson(true);
        Duktape duktape = loadJavaScript(document);
        if (duktape != null) {                       
            try {
                final FinishOverview finishOverview = init(duktape);
                final String content = finishOverview.getTask(taskDetails, templateId, person, config);
                if (!content.isEmpty()) {
                    return gson.fromJson(content, Layout.class);
                }
                
            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            } finally {
                // The finally block also runs after the return inside try. The Layout is already
                // parsed by then, so closing the engine cannot affect the result.
                duktape.close();
            }
        }
        return null;
    }

    /**
     * The Task and DASTask overloads differ only in the object they serialize. A null person is
     * sent as an empty string, not the text null; a non-null person is sent as its JSON text, for
     * example {"id":1}.
     */
    public Layout getTask(Task task, String templateId, JsonObject person, String config, DmsDocument document) {
        final Gson gson = Utils.getGson(true);
        String json = gson.toJson(task);
        return getTask(json, templateId, person == null ? "" : person.toString(), config, document);
    }

    public Layout getTask(DASTask task, String templateId, JsonObject person, String config, DmsDocument document) {
        final Gson gson = Utils.getGson(true);
        String json = gson.toJson(task);
        return getTask(json, templateId, person == null ? "" : person.toString(), config, document);
    }

    /**
     * Fails in the same cases as the private getTask and returns null for them. The script
     * function called is getDescription, and a single Gson instance both writes the TaskDetails
     * JSON and reads the reply.
     */
    public Layout getTaskDescription(TaskDetails details, DmsDocument document) {
        final Gson gson = Utils.getGson(false);
        String json = gson.toJson(details);
        Duktape duktape = loadJavaScript(document);
        if (duktape != null) {                       
            try {
                final FinishOverview finishOverview = init(duktape);
                final String content = finishOverview.getDescription(json);
                if (!content.isEmpty()) {
                    return gson.fromJson(content, Layout.class);
                }
                
            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            } finally {
                duktape.close();
            }
        }
        return null;
    }

    /**
     * Same steps as getTaskDescription, using the script's getAddress. If details is null, Gson
     * writes the text null and the script receives that string.
     */
    public Layout getAddress(TaskDetails details, DmsDocument document) {
        final Gson gson = Utils.getGson(false);
        String json = gson.toJson(details);
        Duktape duktape = loadJavaScript(document);
        if (duktape != null) {                       
            try {
                final FinishOverview finishOverview = init(duktape);
                final String content = finishOverview.getAddress(json);
                if (!content.isEmpty()) {
                    return gson.fromJson(content, Layout.class);
                }
                
            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            } finally {
                duktape.close();
            }
        }
        return null;
    }

    /**
     * Calls the script's getInvoice. A reply that is not valid JSON makes Gson throw
     * JsonSyntaxException, which is caught and yields null.
     */
    public Layout getInvoice(TaskDetails details, DmsDocument document) {
        final Gson gson = Utils.getGson(false);
        String json = gson.toJson(details);
        Duktape duktape = loadJavaScript(document);
        if (duktape != null) {                       
            try {
                final FinishOverview finishOverview = init(duktape);
                final String content = finishOverview.getInvoice(json);
                if (!content.isEmpty()) {
                    return gson.fromJson(content, Layout.class);
                }
                
            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            } finally {
                duktape.close();
            }
        }
        return null;
    }
    
    /**
     * statusCode goes to the script unchanged, not as JSON, next to the serialized registration.
     * The DASStateRegistration overload below differs only in the registration type it serializes.
     */
    public Layout getStatus(StateRegistration registration, String statusCode, DmsDocument document) {
        final Gson gson = Utils.getGson(false);
        String registrationJson = gson.toJson(registration);
        Duktape duktape = loadJavaScript(document);
        if (duktape != null) {
            try {
                final FinishOverview finishOverview = init(duktape);
                final String content = finishOverview.getStatus(registrationJson, statusCode);
                if (!content.isEmpty()) {
                    return gson.fromJson(content, Layout.class);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            } finally {
                duktape.close();
            }
        }
        return null;
    }

    public Layout getStatus(DASStateRegistration registration, String statusCode, DmsDocument document) {
        final Gson gson = Utils.getGson(false);
        String registrationJson = gson.toJson(registration);
        Duktape duktape = loadJavaScript(document);
        if (duktape != null) {
            try {
                final FinishOverview finishOverview = init(duktape);
                final String content = finishOverview.getStatus(registrationJson, statusCode);
                if (!content.isEmpty()) {
                    return gson.fromJson(content, Layout.class);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            } finally {
                duktape.close();
            }
        }
        return null;
    }

    /**
     * Calls the script's getInstallations with the TaskDetails JSON and returns null on an empty
     * reply or on any failure.
     */
    public Layout getInstallations(TaskDetails details, DmsDocument document) {
        final Gson gson = Utils.getGson(false);
        String json = gson.toJson(details);
        Duktape duktape = loadJavaScript(document);
        if (duktape != null) {
            try {
                final FinishOverview finishOverview = init(duktape);
                final String content = finishOverview.getInstallations(json);
                if (!content.isEmpty()) {
                    return gson.fromJson(content, Layout.class);
                }
                
            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            } finally {
                duktape.close();
            }
        }
        return null;
    }
    
    /**
     * The script receives the forms JSON first and the registrations JSON second. Both are plain
     * strings, so swapping them would compile but hand the script the wrong lists.
     */
    public Layout getFormAnswers(List<FormRoot> forms, List<FormsRegistration> registrations, DmsDocument document) {
        final Gson gson = Utils.getGson(false);
        String registrationsJson = gson.toJson(registrations);
        String formsJson = gson.toJson(forms);
        Duktape duktape = loadJavaScript(document);
        if (duktape != null) {
            try {
                final FinishOverview finishOverview = init(duktape);
                final String content = finishOverview.getFormAnswers(formsJson, registrationsJson);
                if (!content.isEmpty()) {
                    return gson.fromJson(content, Layout.class);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            } finally {
                duktape.close();
            }
        }
        return null;
    }

    /**
     * Serializes the list and passes it to the private String overload, which does the engine
     * work. Any list of MASRegistration subtypes is accepted.
     */
    public <T extends MASRegistration> Layout getHours(List<T> registrations, DmsDocument document) {
        final Gson gson = Utils.getGson(false);
        String json = gson.toJson(registrations);
        return getHours(json, document);
    }

    /**
     * Reached only through the public getHours. It returns null on an empty reply, when no engine
     * exists, or when any step throws.
     */
    private Layout getHours(String json, DmsDocument document) {
        final Gson gson = Utils.getGson(false);
        Duktape duktape = loadJavaScript(document);
        if (duktape != null) {
            try {
                final FinishOverview finishOverview = init(duktape);
                final String content = finishOverview.getHours(json);
                if (!content.isEmpty()) {
                    return gson.fromJson(content, Layout.class);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            } finally {
                duktape.close();
            }
        }
        return null;
    }

    /**
     * Sends the article registrations to the script's getMaterials and parses the reply. Failures
     * and empty replies give null.
     */
    public Layout getMaterials(List<ArticleRegistration> registrations, DmsDocument document) {
        final Gson gson = Utils.getGson(false);
        String json = gson.toJson(registrations);
        Duktape duktape = loadJavaScript(document);
        if (duktape != null) {
            try {
                final FinishOverview finishOverview = init(duktape);
                final String content = finishOverview.getMaterials(json);
                if (!content.isEmpty()) {
                    return gson.fromJson(content, Layout.class);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            } finally {
                duktape.close();
            }
        }
        return null;
    }

    /**
     * Sends the solution registrations to the script's getSolutions and parses the reply. Failures
     * and empty replies give null.
     */
    public Layout getSolutions(List<SolutionRegistration> registrations, DmsDocument document) {
        final Gson gson = Utils.getGson(false);
        String json = gson.toJson(registrations);
        Duktape duktape = loadJavaScript(document);
        if (duktape != null) {
            try {
                final FinishOverview finishOverview = init(duktape);
                final String content = finishOverview.getSolutions(json);
                if (!content.isEmpty()) {
                    return gson.fromJson(content, Layout.class);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            } finally {
                duktape.close();
            }
        }
        return null;
    }

    /**
     * Sends the comment registrations to the script's getComments and parses the reply. Failures
     * and empty replies give null.
     */
    public Layout getComments(List<CommentRegistration> registrations, DmsDocument document) {
        final Gson gson = Utils.getGson(false);
        String json = gson.toJson(registrations);
        Duktape duktape = loadJavaScript(document);
        if (duktape != null) {
            try {
                final FinishOverview finishOverview = init(duktape);
                final String content = finishOverview.getComments(json);
                if (!content.isEmpty()) {
                    return gson.fromJson(content, Layout.class);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            } finally {
                duktape.close();
            }
        }
        return null;
    }

    /**
     * Unlike the Layout methods, this one never returns null. result starts at 0.0, so a missing
     * engine or any exception yields zero, and a reply of 12.5 becomes the BigDecimal 12.5. The
     * script receives forms before registrations, as in getFormAnswers.
     */
    public BigDecimal getFormtotal(List<FormRoot> forms, List<FormsRegistration> registrations, DmsDocument document) {
        final Gson gson = Utils.getGson(false);
        String registrationsJson = gson.toJson(registrations);
        String formsJson = gson.toJson(forms);
        Duktape duktape = loadJavaScript(document);
        double result = 0.0;
        if (duktape != null) {
            try {
                final FinishOverview finishOverview = init(duktape);
                result = finishOverview.getFormTotal(formsJson, registrationsJson);
            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            } finally {
                duktape.close();
            }
        }
        // BigDecimal.valueOf keeps the decimal form of the double, so 0.1 stays 0.1. A NaN or
        // infinite result counts as a failure and gives zero.
        return Double.isNaN(result) || Double.isInfinite(result) ? BigDecimal.ZERO : BigDecimal.valueOf(result);
    }
}
