package example

class Greeter extends atg.nucleus.GenericService {
    String greeting

    void doStartService() {
        logInfo(greeting)
    }
}
