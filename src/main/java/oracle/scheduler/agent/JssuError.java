package oracle.scheduler.agent;

/**
 * The errors of the login wrapper (jssu), which starts a job as the job's
 * operating system user. The wrapper reports an error by writing its number,
 * the ordinal here, between the markers !@#--!@# and #@!--#@! on its standard
 * error.
 */
enum JssuError {
  /**
   * The order is the number the wrapper reports. Adding or moving a constant renumbers every
   * constant after it, and NO_ERROR has to stay at 0.
   */
  NO_ERROR("no error"),
  READ_USERNAME("could not read the user name"),
  READ_PASSWORD("could not read the password"),
  READ_FLAGS("could not read the flags"),
  READ_COMMAND("could not read the command"),
  READ_ARGUMENTS("could not read the arguments"),
  UNKNOWN_USER("the user does not exist"),
  WRONG_PASSWORD("the password is not correct"),
  SWITCH_USER("could not switch to the user"),
  CHILD_PID_FILE("could not write the child process id file"),
  COMMAND_NOT_FOUND("the command does not exist or is not executable"),
  START_FAILED("could not start the command"),
  KILLED("the job was killed");

  /** The message reported to the database */
  final String message;

  JssuError(String message) {
    this.message = message;
  }
}
