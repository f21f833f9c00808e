// Stand-in for Firebase's DatabaseError (licence service, not rebuilt here).
package com.google.firebase.database;

public class c_2 {
}
