package at.lanrotia.mobsig.library.dataClasses.JsonCommands;

/**
 * A command for the JSON interface; its string form is the JSON request body
 * (JsonComUtil.sendToServer).
 */
public abstract class BaseCommand {

    @Override
    public abstract String toString();
}
