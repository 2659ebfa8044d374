package de.briredex.ife.bc.model;

/**
 * Holds one service command together with its result.
 */
public class Communicator {

    public String Command;                 // command
    public Object Response;                // response of the command
    public String Error;                   // error if available
    public String Url;                     // url of the command
    public String Type;                    // type of the command
    public boolean External;
    public int Index;
    public int Level;


    /**
     * This will have all request and response params and values wrapped into single log output.
     *
     * @return all information as string
     */
    public String toString()
    {
        String out = "";
        out += "SERVICE COMMANDER TO STRING : ";
        out += "\n command: " + this.Command;
        out += " : ";
        out += "\nresponse: " + this.Response;
        out += " : ";
        out += "\nerror: " + this.Error;
        out += " : ";
        out += "\nurl: " + this.Url;
        out += " : ";
        out += "\n type: " + this.Type;
        out += " : ";
        out += "\nindex: " + this.Index;
        out += " : ";
        out += "\nlevel: " + this.Level;

        return out;
    }

}
