var pelmerio = {};
