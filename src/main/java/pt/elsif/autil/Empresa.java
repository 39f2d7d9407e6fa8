/*
 * Plain mutable holder for one record's registration number, active flag, name, SQL server,
 * database name and file name, exposed through getter and setter pairs that store whatever they
 * receive without validation.
 */
package pt.elsif.autil;

public class Empresa {
    private int NumRegisto;
    /**
     * Kept as an int rather than a boolean; the setter accepts any value.
     */
    private int Activo;
    private String NomeEmpresa;
    private String SQLServer;
    private String SQLDatabase;
    private String FileName;

    public int getNumRegisto() {
        return NumRegisto;
    }

    public void setNumRegisto(int numRegisto) {
        NumRegisto = numRegisto;
    }

    public int getActivo() {
        return Activo;
    }

    public void setActivo(int activo) {
        Activo = activo;
    }

    public String getNomeEmpresa() {
        return NomeEmpresa;
    }

    public void setNomeEmpresa(String nomeEmpresa) {
        NomeEmpresa = nomeEmpresa;
    }

    public String getSQLServer() {
        return SQLServer;
    }

    public void setSQLServer(String SQLServer) {
        this.SQLServer = SQLServer;
    }

    public String getSQLDatabase() {
        return SQLDatabase;
    }

    public void setSQLDatabase(String SQLDatabase) {
        this.SQLDatabase = SQLDatabase;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }
}
